// Sends attachments that the page hands out as download links over the RaldefenAndroid bridge,
// since the WebView cannot download them itself. MainActivity evaluates this on every finished
// trusted page; it installs itself once per document.
(() => {
  if (window.raldefenDownloads || typeof RaldefenAndroid === 'undefined') return;
  window.raldefenDownloads = true;
  const CHUNK = 49152;
  const MAX_BYTES = 25 * 1024 * 1024;
  let busy = false;
  let waiting = null;
  RaldefenAndroid.onmessage = (event) => {
    const reply = JSON.parse(event.data);
    if (waiting) waiting(reply);
  };
  const send = (message) => new Promise((resolve) => {
    waiting = (reply) => {
      if (reply.id !== message.id || reply.seq !== message.seq) return;
      waiting = null;
      resolve(reply.ok === true);
    };
    RaldefenAndroid.postMessage(JSON.stringify(message));
  });
  const base64 = (bytes) => {
    let text = '';
    for (let i = 0; i < bytes.length; i += 8192) {
      text += String.fromCharCode.apply(null, bytes.subarray(i, i + 8192));
    }
    return btoa(text);
  };
  const transfer = async (href, name) => {
    const bytes = new Uint8Array(await (await (await fetch(href)).blob()).arrayBuffer());
    if (bytes.length > MAX_BYTES) return;
    const id = crypto.randomUUID();
    let seq = 0;
    if (!await send({ type: 'begin', id, seq, name, size: bytes.length })) return;
    for (let offset = 0; offset < bytes.length; offset += CHUNK) {
      seq += 1;
      const data = base64(bytes.subarray(offset, offset + CHUNK));
      if (!await send({ type: 'chunk', id, seq, data })) return;
    }
    await send({ type: 'end', id, seq });
  };
  document.addEventListener('click', (event) => {
    const link = event.target && event.target.closest ? event.target.closest('a[href]') : null;
    if (!link) return;
    const href = link.getAttribute('href') || '';
    if (!link.hasAttribute('download') && !/^(blob|data):/i.test(href)) return;
    event.preventDefault();
    if (busy) return;
    busy = true;
    const name = link.getAttribute('download') || 'attachment';
    transfer(link.href || href, name).catch(() => {}).finally(() => { busy = false; });
  }, true);
})();
