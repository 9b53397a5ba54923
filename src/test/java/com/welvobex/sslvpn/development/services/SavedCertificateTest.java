package com.welvobex.sslvpn.development.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvobex.sslvpn.development.action.CertificateThread;
import com.welvobex.sslvpn.development.model.CertInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * J: certificate login with a remembered certificate. LoginActivity keeps the certificate file
 * and its password in CertsDB after a good login, starts CertificateThread with the saved record
 * the next time, and deletes the record the thread names (DBcertId) when the file is gone ("1")
 * or the saved password no longer opens it ("16"); a certificate typed in now that fails gives
 * "4" with the "wrong password" text that makes LoginActivity ask for the password again.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedCertificateTest {

    @After
    public void closeDb() {
        DBHelper.closeDB();
    }

    /** Runs the thread as LoginActivity does (what 96) and returns the data of its message. */
    private static Bundle certificateLogin(CertInfo cert) throws Exception {
        final AtomicReference<Bundle> got = new AtomicReference<Bundle>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                assertEquals(96, msg.what);
                got.set(msg.getData());
            }
        };
        Thread t = new CertificateThread(handler, 96, cert, "127.0.0.1", 1, "");
        t.start();
        t.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(got.get());
        return got.get();
    }

    /** LoginActivity after a good certificate login: insert the certificate or renew its password. */
    private static void remember(CertsDB db, String file, String password) {
        CertInfo saved = db.findByFilename(file);
        if (saved == null) {
            CertInfo cert = new CertInfo();
            cert.setFilename(file);
            cert.setPassword(password);
            db.insert(cert);
        } else {
            saved.setPassword(password);
            db.update(saved);
        }
    }

    @Test
    public void failedSavedCertificateIsForgottenAndNewOneAsksThePasswordAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CertsDB db = new CertsDB(context);
        File pfx = new File(context.getFilesDir(), "user.p12");
        FileOutputStream out = new FileOutputStream(pfx);
        out.write("not a pkcs12 file".getBytes("UTF-8"));
        out.close();
        String gone = new File(context.getFilesDir(), "gone.p12").getPath();

        remember(db, pfx.getPath(), "old");
        remember(db, pfx.getPath(), "new");
        remember(db, gone, "pw");
        CertInfo saved = db.findByFilename(pfx.getPath());
        assertEquals("new", saved.getPassword());
        assertTrue(saved.getId() > 0);

        // the saved password does not open the file: "16" names the record, LoginActivity deletes it
        Bundle data = certificateLogin(saved);
        assertEquals("16", data.getSerializable("Exception"));
        assertEquals(1, db.delete(data.getInt("DBcertId")));
        assertNull(db.findByFilename(pfx.getPath()));

        // the saved file no longer exists: "1" names the record
        data = certificateLogin(db.findByFilename(gone));
        assertEquals("1", data.getSerializable("Exception"));
        assertEquals(1, db.delete(data.getInt("DBcertId")));
        assertNull(db.findByFilename(gone));

        // a certificate typed in now (not saved) that fails: "4", ask for the password again
        CertInfo typed = new CertInfo();
        typed.setFilename(pfx.getPath());
        typed.setPassword("typo");
        data = certificateLogin(typed);
        assertEquals("4", data.getSerializable("Exception"));
        assertTrue((String) data.getSerializable("info"), ((String) data.getSerializable("info")).contains("wrong password"));

        // a login the gateway refused for the certificate drops it by its path
        remember(db, pfx.getPath(), "typo");
        assertEquals(1, db.deleteByName(pfx.getPath()));
        assertNull(db.findByFilename(pfx.getPath()));
    }
}
