/*
 * Builds and sends an HTML email through Apache Commons Email, using the SMTP host, port, SSL/TLS
 * flags, optional login and reply-to address held in a Config. Recipients are kept as one
 * ";"-separated string. It can be set directly, or resolved from usernames by opening a repository
 * session with the config's identity manager credentials and reading each principal's email.
 * send() splits that string on ";" and adds each part as a To or Bcc address. Failures in every
 * step are printed, not thrown.
 */
package garmeria.bpm;

import garmeria.GarmeriaException;
import garmeria.Principal;
import garmeria.Repositories;
import garmeria.Repository;
import garmeria.Session;

import org.apache.commons.mail.HtmlEmail;

/**
 * Notification - An object that represents a notification
 * sent to an end-user.
 *
 */
public class Notification {

    private Config config = null;
    private String sender;
    private String recipients;
    private String subject;
    private String message;
    private boolean sendAsBcc = false;

    protected Notification() {

    }

    public Notification(Config config) {
        this.config = config;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }
    
    /**
     * Opens a session on the repository named by config.serviceId, logging in with the identity
     * manager user and decrypted password; any failure is printed and null is returned.
     */
    private Session getSessionObject() {
    	Session sessionObj = null;
    	try {
    		Repository repo = Repositories.getRepository(config.serviceId);
    		sessionObj = repo.open(config.identityManagerUser, config.getDecryptedIdentityManagerPassword());
        } catch (Exception e) {
        	e.printStackTrace();
        }
    	return sessionObj;
    }

    /**
     * Replaces recipients with the users' email addresses, e.g. "ann;bob" where only ann has "a@x"
     * builds "a@x;" and then trims it to "a@x"; unknown users and users without an email are
     * skipped.
     */
    public void setRecipientsByUsername(String recipients) {
    	String emailAddress = "";
    	Session sessionObj = null;
    	try {
    		sessionObj = getSessionObject();
    	    if (recipients.indexOf(";") > -1) {
        		// ";" delimited list of recipients
        		String[] usernames = recipients.split(";");
        		for (String username: usernames) {
            		Principal principal = sessionObj.getPrincipalByUserName(username);
            		if (principal != null) {
            			emailAddress = emailAddress + (((principal.getEmail() != null) && (principal.getEmail().length() >= 1)) ? (principal.getEmail() + ";") : "");
            		}
            	}
            	// Remove the last ";"
        		if (emailAddress.length() > 0) {
        			emailAddress = emailAddress.substring(0, emailAddress.length() - 1);
        		}
        	} else {
        		// just a single recipient
        		Principal principal = sessionObj.getPrincipalByUserName(recipients);
        		// With no ";" in the input, recipients becomes this one user's email, or null when
        		// no principal has that username.
        		emailAddress = ((principal == null) ? null : principal.getEmail());
        	}
    	} catch (GarmeriaException e) {
    		e.printStackTrace();
    	} finally {
    		// Closes the session whether or not the lookups succeeded.
    		if (sessionObj != null) {
    			try { sessionObj.close(); } catch (GarmeriaException e) { e.printStackTrace(); }
    		}
    	}
    	this.recipients = emailAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSendAsBcc() {
        return sendAsBcc;
    }

    public void setSendAsBcc(boolean sendAsBcc) {
        this.sendAsBcc = sendAsBcc;
    }

    public void send() {
    	try {
            HtmlEmail email = new HtmlEmail();
            email.setSSL(config.useSSL);
            email.setTLS(config.useTLS);
            // Only set this if this email server required authentication
            if (config.emailUsername != null && config.emailUsername.trim().length() != 0) {
            	email.setAuthentication(config.emailUsername, config.emailPassword);
            }
            email.setHostName(config.emailHost);
            email.setSmtpPort(config.emailPort);
            // Uses the same port for SSL SMTP, so config.emailPort applies in either mode.
            email.setSslSmtpPort(String.valueOf(config.emailPort));

            // For "a@x;b@y" this gives two addresses, each added on its own; a null recipients
            // raises an exception that is caught below, so nothing is sent.
            String[] addresses = recipients.split(";");
            if(sendAsBcc) {
                for(String addr : addresses){
                    email.addBcc(addr);
                }
            } else {
                for(String addr : addresses){
                    email.addTo(addr);
                }
            }

            email.addReplyTo(config.replyTo);
            email.setFrom(sender);
            email.setSubject(subject);
            email.setHtmlMsg(message);
            // The same text serves as both the HTML body and the plain-text alternative.
            email.setTextMsg(message);
            email.send();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
