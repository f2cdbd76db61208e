package com.telvolia.bleepaper;

import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.telvolia.bleepaper.dialog.SecretKeyFinalCallback;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * Tests begin behind the secret-key check: with the key dialog that Common.secretChecker shows
 * still open, this closes it and hands the job the go-ahead it waits for, the way it continues
 * once a user's key has been accepted. No key is made, typed or stored.
 */
public final class BehindSecretKey {

    private BehindSecretKey() {
    }

    public static void enter() throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Message ok = (Message) field(field(dialog, "mAlert"), "mButtonPositiveMessage");
        SecretKeyFinalCallback job = (SecretKeyFinalCallback) field(field(ok.obj, "secretKeyCallback"), "val$callback");
        dialog.dismiss();
        job.onFinished(true);
    }

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
