/*
 * Encrypts step counts to text and back with one AES key kept in app preferences. The constructor
 * either generates a 128-bit key and stores it as URL-safe Base64, or rebuilds the stored key.
 * Because of this, every Encryptor built later reads the same key and can decrypt values written
 * earlier. encrypt turns an int into its decimal string, encrypts it and Base64-encodes the bytes;
 * decrypt reverses those steps.
 */
package com.elnelio.androidstep;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
    private static final int ENCRYPT_KEY_LENGTH = 128;

    private final Context context;
    private final Key key;

    public Encryptor(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences data = context.getSharedPreferences("NYANPO_SHARED_PREF", Context.MODE_PRIVATE);
        String keyStr = data.getString("ENCRYPT_SECRET_KEY", "");

        if (keyStr == "") {
            // 共通鍵を生成する
            key = generateKey();
            // 共通鍵をbase64形式でエンコード (内部利用のため平文)
            String base64key = Base64.encodeToString(key.getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP);
            // 共通鍵を保存
            SharedPreferences.Editor editor = data.edit();
            // Stored with the same URL_SAFE | NO_WRAP flags the else branch decodes with, so the
            // round trip yields the same key bytes.
            editor.putString("ENCRYPT_SECRET_KEY", base64key);
            // apply updates the in-memory preferences at once, so an Encryptor built right after
            // in this process finds this key.
            editor.apply();
        } else {
            byte[] decodedKey = Base64.decode(keyStr, Base64.URL_SAFE | Base64.NO_WRAP);
            // Stored rows stay decryptable only as long as this key is kept in preferences.
            key = new SecretKeySpec(decodedKey, "AES");
        }
    }

    /**
     * 暗号化
     */
    public String encrypt(int orignal) {
        // 数値を文字列に変換
        String countString = Integer.toString(orignal);

        // The input is the text of the number, so 50 is encrypted as the bytes of "50"; NO_WRAP
        // keeps the output on one line for the TEXT column and preference string.
        try {
            // AESアルゴリズムを選択
            Cipher cipher = Cipher.getInstance("AES");
            // 暗号化モードで初期化
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // 暗号化が実行された結果がbyte配列で帰ってくるため、文字列に変換して返す
            return Base64.encodeToString(cipher.doFinal(countString.getBytes()), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Logged under AndroidStepManager and rethrown unchecked, so callers see a
            // RuntimeException.
            Log.d("AndroidStepManager","GeneralSecurityException=" + e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * 復号化
     */
    public int decrypt(String encrypted) {

        // A null input, such as a missing column value, decrypts to 0 instead of failing.
        int  deCount = 0;
        if(encrypted == null) {
            deCount = 0;
        }else {

            try {
                // AESアルゴリズムを選択
                Cipher cipher = Cipher.getInstance("AES");
                // 復号モードで初期化
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] reBytes = cipher.doFinal(Base64.decode(encrypted, Base64.URL_SAFE | Base64.NO_WRAP));
                String deCountStr = new String(reBytes);
                deCount = Integer.parseInt(deCountStr);
            } catch (GeneralSecurityException e) {
                // Same handling as encrypt: log, then rethrow as RuntimeException.
                Log.d("AndroidStepManager","GeneralSecurityException=" + e.getLocalizedMessage());
                throw new RuntimeException(e);
            }
        }
        return deCount;

    }

    private static Key generateKey() {
        try {
            // AESアルゴリズムを選択
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // 強力な乱数生成アルゴリズムを使用して乱数を生成する
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            generator.init(ENCRYPT_KEY_LENGTH, random);
            return generator.generateKey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
