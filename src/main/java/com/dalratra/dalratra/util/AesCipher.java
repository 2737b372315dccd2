/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding, and passes ciphertext
 * around as Base64 text. Each call builds a fresh Cipher with the same fixed IV bytes, so decrypt
 * only reverses encrypt when both use the same key; a null key falls back to a built-in one. Any
 * failure inside the try is printed and returned as null instead of being thrown.
 */
package com.dalratra.dalratra.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AesCipher {

    public static final AesCipher INSTANCE = new AesCipher();

    @Nullable
    public final String encrypt(@Nullable final String key, @NotNull final String data) {
        // A null data throws here, outside the try, so the caller gets the exception rather than a
        // null result.
        Intrinsics.checkNotNullParameter(data, "data");
        String originKey = key;
        // Only a 16-character key is kept. Null or any other length, such as 24 characters, is
        // replaced by the built-in key instead of being rejected.
        if (originKey == null || originKey.length() != 16) {
            originKey = null;
        }
        if (originKey == null) {
            originKey = "AES_KEY_16_BYTES";
        }
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            final Charset utf8 = Charsets.UTF_8;
            final byte[] keyBytesArrary = originKey.getBytes(utf8);
            Intrinsics.checkNotNullExpressionValue(keyBytesArrary, "(this as java.lang.String).getBytes(charset)");
            final SecretKeySpec seckey = new SecretKeySpec(keyBytesArrary, "AES");
            final String bitiv = "0392039203920300";
            final byte[] ivBytesArrary = bitiv.getBytes(utf8);
            Intrinsics.checkNotNullExpressionValue(ivBytesArrary, "(this as java.lang.String).getBytes(charset)");
            final IvParameterSpec iv = new IvParameterSpec(ivBytesArrary);
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, seckey, iv);
            final byte[] byteContent = data.getBytes(utf8);
            Intrinsics.checkNotNullExpressionValue(byteContent, "(this as java.lang.String).getBytes(charset)");
            final byte[] result = cipher.doFinal(byteContent);
            // Flag 0 is Base64.DEFAULT, which wraps long output with line breaks.
            return Base64.encodeToString(result, 0);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Nullable
    public final String decrypt(@Nullable final String key, @NotNull final String data) {
        Intrinsics.checkNotNullParameter(data, "data");
        // Unlike encrypt, any non-null key is used as given; a length AES rejects makes init
        // throw, and the catch turns that into null.
        final String originKey = key == null ? "AES_KEY_16_BYTES" : key;
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            final Charset utf8 = Charsets.UTF_8;
            // US-ASCII here gives the same key bytes as encrypt's UTF-8 only when the key is all
            // ASCII.
            final byte[] keyBytesArrary = originKey.getBytes(Charsets.US_ASCII);
            Intrinsics.checkNotNullExpressionValue(keyBytesArrary, "(this as java.lang.String).getBytes(charset)");
            final SecretKeySpec seckey = new SecretKeySpec(keyBytesArrary, "AES");
            final String bitiv = "0392039203920300";
            final byte[] ivByteArray = bitiv.getBytes(utf8);
            Intrinsics.checkNotNullExpressionValue(ivByteArray, "(this as java.lang.String).getBytes(charset)");
            final IvParameterSpec iv = new IvParameterSpec(ivByteArray);
            cipher.init(2, seckey, iv);
            final byte[] utf8ByteArray = data.getBytes(utf8);
            Intrinsics.checkNotNullExpressionValue(utf8ByteArray, "(this as java.lang.String).getBytes(charset)");
            // Malformed Base64, a different key or bad padding all throw here and end as a null
            // result.
            final byte[] original = cipher.doFinal(Base64.decode(utf8ByteArray, 0));
            Intrinsics.checkNotNullExpressionValue(original, "original");
            final Charset defaultCharset = Charset.defaultCharset();
            Intrinsics.checkNotNullExpressionValue(defaultCharset, "defaultCharset()");
            return new String(original, defaultCharset);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private AesCipher() {
    }
}
