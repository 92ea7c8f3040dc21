/*
 * Prepares an HTTP POST whose body is a file's raw bytes and whose UPLOAD-JSON request header
 * carries a signed JSON description of the upload. setConnectionParams builds that header through
 * buildUploadJson, which signs it with computeSignature, so it must run before uploadFile writes
 * to the output stream. readData then returns the response text, falling back to the error body
 * when the status is an error.
 */
package com.quatadex.android.util;

import com.quatadex.android.log.LibLog;
import com.quatadex.android.protocol.JsonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Class which allows sending file data. It represents wrapper for
 * {@link java.net.URLConnection} object.
 *
 */
class FileUploadRequest extends AbstractRequest {

  private static final String tag = FileUploadRequest.class.getSimpleName();
  private File file;

  FileUploadRequest(URLConnection connection, File file) {
    super(connection);
    this.file = file;
  }

  @Override
  public boolean isValid() {
    return connection instanceof HttpURLConnection;
  }

  @Override
  public void setConnectionParams() {
    HttpURLConnection cnn = (HttpURLConnection) connection;
    try {
      cnn.setRequestMethod("POST");
    } catch (ProtocolException e) {
      e.printStackTrace();
    }
    cnn.setDoInput(true);
    cnn.setDoOutput(true);
    // Both timeouts are 1000 * 60 * 30 = 1,800,000 ms, or 30 minutes, which leaves room for long
    // file transfers.
    cnn.setReadTimeout(1000 * 60 * 30);
    cnn.setConnectTimeout(1000 * 60 * 30);
    
    cnn.setRequestProperty("UPLOAD-JSON",buildUploadJson());
    
    
    cnn.setRequestProperty("accept", "*/*");
  }


  

  public String buildUploadJson(){
    JSONObject reqjson = new JSONObject();

    JsonUtils.safePut(reqjson, "op", "Ctfile.upload");
    JsonUtils.safePut(reqjson, "apikey", "YOUR_API_KEY");
    JsonUtils.safePut(reqjson, "timestamp",System.currentTimeMillis());
    JsonUtils.safePut(reqjson, "uid", 60);
    JsonUtils.safePut(reqjson, "tag", "sdk_android");
    JsonUtils.safePut(reqjson, "suffix", ".png");
    
    // The signature covers every field put above and is added under sig only afterwards.
    JsonUtils.safePut(reqjson, "sig", computeSignature(reqjson,"YOUR_SECRET_KEY"));

    return reqjson.toString();
  }
  
  public void uploadFile() throws IOException {
    FileInputStream bis = null;
    try {
      bis = new FileInputStream(file);
      // The file stream is closed in the finally block even when copying throws; the output stream
      // os is not closed here.
      pipe(bis, os);
    } finally {
      if (bis != null) {
        bis.close();
      }
    }
  }

  @Override
  public String readData() throws IOException {
    InputStream is;
    try {
      is = connection.getInputStream();
    } catch (IOException e) {
      is = ((HttpURLConnection) connection).getErrorStream();
    }
    if (is == null) {
      return "";
    }
    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    StringWriter sw = new StringWriter();
    pipe(br, sw);
    return sw.toString();
  }
  
  /**
   * Builds the signing string from every key except sig, in ascending key order, as key=value
   * pairs with no separator between them, then appends the secret and returns the MD5 hex of the
   * result. For {op: a, uid: 60} with secret s, the input is op=auid=60s. Returns null when an
   * argument is null or any step throws.
   */
  public String computeSignature(JSONObject reqjson, String secretkey){
    String signature= null;
    if(reqjson!=null && secretkey!=null){
      try {
        StringBuffer sign = new StringBuffer();

        List<String> keys = new ArrayList<String>();

        Iterator<String> keyit = reqjson.keys();
        while (keyit.hasNext()) {
          String k = keyit.next();
          keys.add(k);
        }

        Collections.sort(keys);
        for (String k : keys) {
          if ("sig".equals(k)) {
            continue;
          }
          sign.append(k);
          sign.append("=");
          // uid and shortUrlFlag are read as ints, and every other value is read as a string.
          if ("uid".equals(k) || "shortUrlFlag".equals(k))
            sign.append(String.valueOf(reqjson.getInt(k)));
          else
            sign.append(reqjson.getString(k));
        }
        sign.append(secretkey);
        signature = StringUtil.md5Hex(sign.toString());

      } catch (Exception e) {
        LibLog.d(tag, "getSig Exception: " + e.toString());
      }
    }else{
      LibLog.d(tag, "reqjson or secretkey is null!");
    }
    return signature;
  }
}
