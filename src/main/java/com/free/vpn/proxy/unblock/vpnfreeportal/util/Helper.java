/*
 * Wraps two things the app needs: string preferences kept encrypted with AES-CBC under a key
 * hashed from the package name, and plain HTTP GETs against the api_url resource with a timeout in
 * seconds. The context is narrowed to the application context, so a Helper can outlive the
 * activity that made it. validIP is a standalone dotted-quad check.
 */
package com.free.vpn.proxy.unblock.vpnfreeportal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.free.vpn.proxy.unblock.vpnfreeportal.MainActivity;
import com.free.vpn.proxy.unblock.vpnfreeportal.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Helper {

  // time limit of an API request, in seconds
  public int timeout = 30;

  private Context context;
  private SharedPreferences prefs;

  public Helper(Context context) {
    this.context = context.getApplicationContext();
    prefs = this.context.getSharedPreferences(MainActivity.MyPREFERENCES, Context.MODE_PRIVATE);
  }

  private Cipher cipher(int mode, byte[] iv) throws Exception {
    // The key is the 32-byte SHA-256 digest of the package name, so every Helper in the same app
    // derives the same AES-256 key.
    byte[] key = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes("UTF-8"));
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return c;
  }

  public String getEncryptedString(String key) throws Exception {
    String stored = prefs.getString(key, "");
    if (stored.isEmpty()) {
      return "";
    }
    // The stored form is Base64 of a 16-byte IV followed by the ciphertext; the IV is split off
    // and decryption starts at offset 16, so a value in any other form can throw here.
    byte[] data = Base64.decode(stored, Base64.NO_WRAP);
    byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
    return new String(plain, "UTF-8");
  }

  public void setEncryptedString(String key, String value) throws Exception {
    byte[] iv = new byte[16];
    // A fresh random IV on each write means storing the same value twice gives different strings.
    new SecureRandom().nextBytes(iv);
    byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes("UTF-8"));
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    data.write(iv);
    data.write(sealed);
    prefs.edit().putString(key, Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)).commit();
  }

  // GET <api_url><request>[?username=..], the body of the answer
  public String getApiRequest(String request, String... username) throws IOException {
    // The request is appended straight to api_url, and only the first username argument is used,
    // URL-encoded.
    String url = context.getString(R.string.api_url) + request;
    if (username.length > 0) {
      url += "?username=" + URLEncoder.encode(username[0], "UTF-8");
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // With timeout at 30, both the connect and each read may take up to 30000 ms.
    connection.setConnectTimeout(timeout * 1000);
    connection.setReadTimeout(timeout * 1000);
    try {
      // This throws IOException when the host can't be reached or the answer has an HTTP error
      // status; disconnect still runs.
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) != -1; ) {
        body.write(buffer, 0, n);
      }
      return body.toString("UTF-8");
    } finally {
      connection.disconnect();
    }
  }

  public static boolean validIP(String ip) {
    // The pattern requires exactly four groups of 1 to 3 digits, so 1.2.3 fails here; the loop
    // then rejects any group over 255, as in 300.1.2.3.
    if ((ip == null) || !ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
      return false;
    }
    for (String part : ip.split("\\.")) {
      if (Integer.parseInt(part) > 255) {
        return false;
      }
    }
    return true;
  }
}
