/*
 * Parses a signed release manifest and then checks downloaded bytes against it. `verify` decodes a
 * JSON envelope of base64 payload and signature and checks the RSA signature over the raw payload
 * before parsing it. It then validates each field against the package name, minimum version,
 * stored sequence and the current time. The resulting immutable object drives `copy` during
 * download and `verifyFile` afterwards.
 */
package com.raldefen.mail.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

import org.json.JSONObject;

final class UpdatePolicy {
    static final long MAX_APK = 100L * 1024L * 1024L;
    /**
     * digest is the lowercase hex SHA-256 of the signed payload bytes and identifies a manifest
     * within one sequence number.
     */
    final int versionCode, sequence; final String versionName, filename, sha256, digest; final long size, expiresAt;
    private UpdatePolicy(int code,int sequence,String version,String file,String sha,long size,long expires,String digest){versionCode=code;this.sequence=sequence;versionName=version;filename=file;sha256=sha;this.size=size;expiresAt=expires;this.digest=digest;}
    /**
     * Masking with 255 avoids sign extension, so (byte)-1 becomes "ff" and 0x0A becomes "0a".
     */
    static String hex(byte[] b){StringBuilder s=new StringBuilder();for(byte v:b)s.append(String.format(Locale.ROOT,"%02x",v&255));return s.toString();}
    /**
     * Doubles such as 1.0 and strings such as "1" are rejected, and a missing key throws from get.
     */
    private static long requireInteger(JSONObject o,String n)throws Exception{Object v=o.get(n);if(!(v instanceof Integer)&&!(v instanceof Long))throw new SecurityException();return((Number)v).longValue();}
    static UpdatePolicy verify(String envelopeJson,PublicKey publicKey,String packageName,int minimumVersion,int currentSequence,String currentDigest,long now)throws Exception{
        if(envelopeJson==null||envelopeJson.length()>64*1024||currentSequence<0||!"RSA".equals(publicKey.getAlgorithm()))throw new SecurityException();
        JSONObject envelope=new JSONObject(envelopeJson);if(requireInteger(envelope,"schema")!=1)throw new SecurityException();
        byte[] payload=Base64.getDecoder().decode(envelope.getString("payload")),signature=Base64.getDecoder().decode(envelope.getString("signature"));
        if(payload.length>32*1024||signature.length>512)throw new SecurityException();
        Signature verifier=Signature.getInstance("SHA256withRSA");verifier.initVerify(publicKey);verifier.update(payload);if(!verifier.verify(signature))throw new SecurityException();
        String digest=hex(MessageDigest.getInstance("SHA-256").digest(payload));JSONObject o=new JSONObject(new String(payload,StandardCharsets.UTF_8));
        long code=requireInteger(o,"versionCode"),sequence=requireInteger(o,"sequence"),issuedAt=requireInteger(o,"issuedAt"),expires=requireInteger(o,"expiresAt");String version=o.getString("versionName");
        // With stored sequence 5 and digest X: sequence 5 with X passes, 5 with another digest
        // fails, 4 fails, and 6 passes. issuedAt may run up to five minutes ahead of now, and the
        // lifetime is at most 31 days.
        if(requireInteger(o,"schema")!=1||!packageName.equals(o.getString("packageName"))||!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:-preview)?")||version.length()>50||code<minimumVersion||code>Integer.MAX_VALUE||sequence<1||sequence>Integer.MAX_VALUE||sequence<currentSequence||(sequence==currentSequence&&!digest.equals(currentDigest))||issuedAt<=0||issuedAt>now+5*60_000L||expires<=now||expires<=issuedAt||expires-issuedAt>31L*24L*60L*60L*1000L)throw new SecurityException();
        JSONObject artifact=o.getJSONObject("artifact");String file=artifact.getString("file"),sha=artifact.getString("sha256");long size=requireInteger(artifact,"size");
        // The name must be the fixed prefix plus versionName, so it cannot contain path separators
        // when passed to the download connection.
        if(!file.equals("Quillnet-Client-"+version+"-Android.apk")||!sha.matches("[a-f0-9]{64}")||size<1L||size>MAX_APK)throw new SecurityException();
        return new UpdatePolicy((int)code,(int)sequence,version,file,sha,size,expires,digest);
    }
    /**
     * Length and expiry are checked before hashing the whole file, and the hex strings are
     * compared in constant time.
     */
    void verifyFile(File file)throws Exception{if(file.length()!=size||System.currentTimeMillis()>=expiresAt)throw new SecurityException();MessageDigest sha=MessageDigest.getInstance("SHA-256");byte[] b=new byte[65536];int n;try(InputStream in=new FileInputStream(file)){while((n=in.read(b))!=-1)sha.update(b,0,n);}if(!MessageDigest.isEqual(sha256.getBytes(StandardCharsets.US_ASCII),hex(sha.digest()).getBytes(StandardCharsets.US_ASCII)))throw new SecurityException();}
    /**
     * Reading past size aborts at once, and progress is total*100/size, so 50 MiB of 100 MiB
     * reports 50. The whole copy must finish within 180 s.
     */
    void copy(InputStream input,OutputStream output,AtomicBoolean cancellation,IntConsumer progress)throws Exception{MessageDigest sha=MessageDigest.getInstance("SHA-256");byte[] buffer=new byte[65536];int read;long total=0,deadline=System.nanoTime()+180_000_000_000L;while((read=input.read(buffer))!=-1){if(cancellation.get()||Thread.currentThread().isInterrupted()||(total+=read)>size||System.nanoTime()-deadline>0)throw new SecurityException();output.write(buffer,0,read);sha.update(buffer,0,read);progress.accept((int)(total*100/size));}if(total!=size||!sha256.equals(hex(sha.digest())))throw new SecurityException();}
}
