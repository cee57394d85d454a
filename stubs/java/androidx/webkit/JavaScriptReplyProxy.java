// Stand-in for androidx.webkit: keeps the replies posted back to the page, in order, for
// whoever plays the page to read.
package androidx.webkit;

import java.util.ArrayList;
import java.util.List;

public class JavaScriptReplyProxy {
    public final List<String> replies = new ArrayList<>();

    public void postMessage(String message) {
        replies.add(message);
    }
}
