/*
 * Sends an HTML message by SMTP on a background thread and reports the outcome to a listener. It
 * also checks and splits address lists typed by the user. viaHtml starts a thread that calls send,
 * and send builds a session from the provider's host and port. That session logs in with the
 * account given to the constructor.
 */
package kr.pridabex.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends HTML mail through the provider's SMTP server with STARTTLS and login. The provider's host
 * and port can be pointed elsewhere with the system properties radom.smtp.host and
 * radom.smtp.port.
 */
public class Email {
    public static final String TAG = "Email";

    private static final Pattern ADDRESS = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    public enum MailProvider {
        GMAIL("smtp.gmail.com", 587);

        private final String host;
        private final int port;

        MailProvider(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getHost() {
            return System.getProperty("radom.smtp.host", host);
        }

        public int getPort() {
            // Integer.getInteger falls back to the enum's port when the property is missing or is
            // not a number.
            return Integer.getInteger("radom.smtp.port", port);
        }
    }

    public interface OnEmailListener {
        void onDone(String recipients, String subject, boolean bResult);
    }

    private final String mUser;
    private final String mPassword;
    private final MailProvider mProvider;
    private String mPersonal = null;

    public Email(String user, String password, MailProvider provider) {
        mUser = user;
        mPassword = password;
        mProvider = provider;
    }

    public void setPersonal(String personal) {
        mPersonal = personal;
    }

    /**
     * Sends off the calling thread; the listener hears the result on the sending thread.
     */
    public void viaHtml(final String recipients, final String subject, final String html, final OnEmailListener listener) {
        // A new thread is started for each call, so a listener that touches views must post its
        // work to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean bResult = send(recipients, subject, html);
                if (listener != null)
                    listener.onDone(recipients, subject, bResult);
            }
        }).start();
    }

    private boolean send(String recipients, String subject, String html) {
        Properties props = new Properties();
        props.put("mail.smtp.host", mProvider.getHost());
        props.put("mail.smtp.port", String.valueOf(mProvider.getPort()));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");

        // The authenticator gives the stored user and password when the server asks for a login,
        // which mail.smtp.auth requires.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(mUser, mPassword);
            }
        });

        try {
            MimeMessage message = new MimeMessage(session);
            // The sender's display name is encoded as UTF-8; with a null name only the address is
            // shown.
            message.setFrom(new InternetAddress(mUser, mPersonal, "UTF-8"));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
            message.setSubject(subject, "UTF-8");
            message.setContent(html, "text/html; charset=UTF-8");
            Transport.send(message);
            return true;
        } catch (Exception e) {
            // Any failure, whether in building the message or in connecting, logging in or
            // sending, ends here and is reported as false.
            Log.e(TAG, "send failed: " + e);
            return false;
        }
    }

    /**
     * True when the text holds one or more valid addresses, separated by commas, semicolons or
     * spaces, and nothing else.
     */
    public static boolean checkEmail(String text) {
        if (text == null || text.trim().length() == 0)
            return false;

        for (String sz : text.trim().split("[,;\\s]+")) {
            if (!ADDRESS.matcher(sz).matches())
                return false;
        }
        return true;
    }

    public static ArrayList<String> getEmailAddress(String text) {
        ArrayList<String> list = new ArrayList<>();
        if (text == null)
            return list;

        for (String sz : text.trim().split("[,;\\s]+")) {
            if (ADDRESS.matcher(sz).matches())
                list.add(sz);
        }
        return list;
    }
}
