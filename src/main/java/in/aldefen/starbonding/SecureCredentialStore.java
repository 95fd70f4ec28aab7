/*
 * Keeps a username and password in a private preferences file, each AES-GCM encrypted under one
 * key held in AndroidKeyStore and created on first use. Every value is stored as a Base64 IV and a
 * Base64 ciphertext under name_iv and name_data. Reads never throw and return "" when anything is
 * missing or fails to decrypt. An auto-resume flag defaults to whether both encrypted values are
 * present.
 */
package in.aldefen.starbonding;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureCredentialStore {
  private static final String ALIAS = "starbonding.credentials.v1";
  private final SharedPreferences prefs;

  SecureCredentialStore(Context context) {
    prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
  }

  /**
   * An explicit setAutoResume value overrides the default.
   */
  boolean autoResume() {
    return prefs.getBoolean(
        "auto_resume", prefs.contains("username_iv") && prefs.contains("password_iv"));
  }

  void setAutoResume(boolean enabled) {
    prefs.edit().putBoolean("auto_resume", enabled).apply();
  }

  /**
   * Falls back to a plain "username" entry when no encrypted one decrypts. saveCredentials removes
   * that entry.
   */
  String username() {
    String encrypted = read("username");
    return encrypted.isEmpty() ? prefs.getString("username", "") : encrypted;
  }

  String password() {
    return read("password");
  }

  /**
   * Both values are encrypted before any write, so a failure leaves stored data untouched. commit
   * is synchronous, and a false result becomes an exception.
   */
  void saveCredentials(String username, String password) throws Exception {
    Encoded encodedUsername = encrypt(username);
    Encoded encodedPassword = encrypt(password);
    boolean committed =
        prefs
            .edit()
            .remove("username")
            .putString("username_iv", encodedUsername.iv)
            .putString("username_data", encodedUsername.data)
            .putString("password_iv", encodedPassword.iv)
            .putString("password_data", encodedPassword.data)
            .commit();
    if (!committed) {
      throw new IllegalStateException("Unable to persist encrypted credentials.");
    }
  }

  /**
   * Removes every entry, auto_resume included. The keystore key is not deleted.
   */
  void forget() {
    prefs.edit().clear().apply();
  }

  /**
   * Wrong key, altered data or bad Base64 fail the 128-bit tag check or decoding and end in "".
   * Plaintext bytes are zeroed once the String exists.
   */
  private String read(String name) {
    try {
      String encodedIv = prefs.getString(name + "_iv", "");
      String encodedData = prefs.getString(name + "_data", "");
      if (encodedIv.isEmpty() || encodedData.isEmpty()) {
        return "";
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(
          Cipher.DECRYPT_MODE,
          key(),
          new GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)));
      byte[] bytes = cipher.doFinal(Base64.decode(encodedData, Base64.NO_WRAP));
      String value = new String(bytes, StandardCharsets.UTF_8);
      Arrays.fill(bytes, (byte) 0);
      return value;
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * The cipher picks the IV, which is why it is returned with the data. read needs it to decrypt.
   */
  private Encoded encrypt(String value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    return new Encoded(
        Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP),
        Base64.encodeToString(encrypted, Base64.NO_WRAP));
  }

  /**
   * Reuses the alias when present. Otherwise it generates an AES key limited to GCM, no padding,
   * encrypt and decrypt.
   */
  private SecretKey key() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (keyStore.containsAlias(ALIAS)) {
      return ((KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null)).getSecretKey();
    }
    KeyGenerator generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(
        new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
    return generator.generateKey();
  }

  private static final class Encoded {
    final String iv;
    final String data;

    Encoded(String iv, String data) {
      this.iv = iv;
      this.data = data;
    }
  }
}
