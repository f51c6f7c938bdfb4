/*
 * Sends one mail through an authenticated SMTP connection over SSL, with main as a sample caller
 * that sends an HTML test message. send refuses to run after a fixed expiry day, validates its
 * arguments, builds session properties and a single-part multipart message, then hands it to
 * Transport, retrying only connection failures. The group number picks both the sender address and
 * a display-name prefix. Every failure reaches the caller as a plain Exception, mostly wrapping
 * the cause.
 */
package melvaTro;

import com.sun.mail.util.MailConnectException;

import java.time.LocalDate;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 *
 * メール送信クラス
 */
public class MelvaTro {

	private static final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
	private static final String SMTP_PORT = "465";
	private static final String AUTH_USER_NAME = "YOUR_SMTP_USER";
	private static final String AUTH_PASSWORD = "YOUR_SMTP_PASSWORD";
	/**
	 * %02d takes the group number, so group 1 formats as 01 and 99 stays 99; the same formatted
	 * address serves as mail.from, From and BCC.
	 */
	private static final String FROM_ADDR = "shop-sender-%02d@mail.example";
	private static final String SMTP_HOST = "smtp.mail.yahoo.co.jp";

	/**
	 * send throws for any call after this day; the day itself still passes because isAfter is
	 * strict.
	 */
	private static final LocalDate VALID_DATE = LocalDate.of(2025, 9, 25);

	
	/**
	 * メール送信
	 * @param fromGr	   1:GroupA<br>
	 * 					   2:GroupB<br>
	 * 					   3:GroupC<br>
	 * 					   99:テスト用（グループ名なし）<br>
	 * @param toAddr	送信先メールアドレス
	 * @param fromName 送信者名
	 * @param subject	題名
	 * @param message	本文
	 * @param type		メール種別：0=TEXTTYPE, 1=HTMLTYPE
	 * @throws Exception
	 */
	public static void send(int fromGr, String toAddr, String fromName, String subject, String message, int type)
								 throws Exception {
		
	    //有効期限チェック
	    if( LocalDate.now().isAfter( VALID_DATE ) ) {
	    	String errMsg = String.format("ERROR:クラスの有効期限(%s)切れ",
	    			VALID_DATE.toString());
	        throw new Exception(errMsg);
	    }
	    
		//引数チェック
		if( !(( 1 <= fromGr && fromGr <= 3 ) || fromGr == 99)) 			throw new Exception("ERROR:グループNoが誤っています");
		// isBlank also rejects a recipient made only of whitespace, so it fails here rather than
		// during address parsing.
		if(toAddr == null || toAddr.isBlank()) 							throw new Exception("ERROR:送信先のメールアドレスが入っていません");
		if(!(type == 0 || type == 1)) 									throw new Exception("ERROR:メール形式が誤っています");
		
		// Stays empty for group 99, so the display name is then fromName alone.
		String grName = "";
		if( 1 <= fromGr && fromGr <= 4) {
			String[] group = {"A","B","C","D"};
			// Example: fromGr 2 selects index 1, giving the prefix 【GroupB】.
			grName = String.format("【Group%s】", group[fromGr-1]);
		}

	    Properties props = new Properties();
	    props.put("mail.smtp.host", SMTP_HOST);
	    props.put("mail.smtp.port", SMTP_PORT);
	    props.put("mail.host", SMTP_HOST);
	    props.put("mail.from", String.format(FROM_ADDR, fromGr));
	    props.put("mail.smtp.auth", "true");
	    props.put("mail.transport.protocol", "smtp");
	    props.put("mail.smtp.starttls.enable", "true");
	    //タイムアウト指定（単位ms）
	    props.put("mail.smtp.connectiontimeout", "90000");
	    props.put("mail.smtp.timeout", "60000");

	    // These socket-factory settings open SSL directly on port 465, and fallback false stops a
	    // retry over a plain socket when SSL fails.
	    props.put("mail.smtp.socketFactory.port", SMTP_PORT);
	    props.put("mail.smtp.socketFactory.class", SSL_FACTORY);
	    props.put("mail.smtp.socketFactory.fallback", "false");

	    // Supplies the account credentials whenever the session authenticates, which
	    // mail.smtp.auth set to true requires.
	    Authenticator auth = new Authenticator() {
	        @Override
	        protected PasswordAuthentication getPasswordAuthentication() {
	            return new PasswordAuthentication(AUTH_USER_NAME, AUTH_PASSWORD);
	        }
	    };
	    
	    //Sessionをprops、Authenticatorをauthとする
	    Session session = Session.getDefaultInstance(props, auth);

	    MimeMessage mimeMsg = new MimeMessage(session);
	    mimeMsg.setRecipients(Message.RecipientType.TO, toAddr);
 	    // Sends a blind copy of every message to the group's own sender address.
 	    mimeMsg.setRecipients(Message.RecipientType.BCC, String.format(FROM_ADDR, fromGr));
	    //送信者表示名にグループ名を付ける
	    InternetAddress fromHeader = new InternetAddress(String.format(FROM_ADDR, fromGr), grName+fromName);
	    mimeMsg.setFrom(fromHeader);
	    //件名
	    mimeMsg.setSubject(subject, "ISO-2022-JP");

	    // 送信日時を設定
	    mimeMsg.setSentDate(new Date());
	    
	    //パートのコンテンツを作成
	    MimeBodyPart messageBodyPart = new MimeBodyPart();
	    // type 1 makes the part's subtype html and type 0 plain; the text uses ISO-2022-JP like
	    // the subject.
	    messageBodyPart.setText(message, "ISO-2022-JP", (type==1) ? "html" : "plain");

	    //パートをmultipartへ追加
	    MimeMultipart multipart = new MimeMultipart();
	    multipart.addBodyPart(messageBodyPart);

	    mimeMsg.setHeader("Content-Transfer-Encoding", "base64");

	    //multipartをMimeMessageにセットする
	    mimeMsg.setContent(multipart);

	    //トランスポートプロトコルを使ってメッセージを送信
	    int maxRetry = 3;
	    // Only MailConnectException is retried: failures 1 and 2 increment this, print and sleep
	    // one second; the third makes it equal 3 and throws, so at most three sends happen.
	    int retryCount = 0;

	    while( retryCount < maxRetry) {
	    	try {
	    		Transport.send(mimeMsg);
	    		// Setting the limit to 0 makes the loop condition false, ending the loop after a
	    		// successful send.
	    		maxRetry = 0;
	    	}catch(MailConnectException e ) {
	    		//MailConnectException:SMTPサーバーに接続できない
	    		retryCount++;
	    		if( retryCount == maxRetry) {
	    			throw new Exception(e);
	    		}
	    		System.out.printf("Timeoutにつきリトライ：%d回目\n", retryCount);
	    		Thread.sleep( 1000 );
	    		
	    	}catch(AddressException e ) {	    		
	        	// This clause sits before the broader MessagingException one, so an invalid
	        	// address is printed before being wrapped.
	        	System.out.println("メールアドレスが無効です: " + e.getMessage());
	    		throw new Exception(e);
	    		
	        }catch(MessagingException e) {
	        	throw new Exception(e);
	    	} 
	    }
	    return;
	}
	
	public static void main(String[] args) {
		System.out.println("mail送信テスト開始");

		try {
			String toAddr = "test-recipient@shop.example";
			String fromName = "プログラマ養成科Shop";
			String subject = "メール送信テスト";
			String message =
					  "<html><body>\n"
					+ "\t※※　HTML形式　※※<br><br>\n"
					+ "\t<div style=\"color:red; font-size:18px;\">"
					+ "color:red; font-size:18px;</div><br>\n"
					+ "\t<div style=\"color:blue; font-size:20px;\">"
					+ "color:blue; font-size:20px;</div><br>\n"
					+ "\ttel:<a href=\"tel:000-1234-5678\">000-1234-5678</a><br><br>\n"
					+ "\t<a href=\"http://localhost:8080/dokoTsubu/\">http://localhost:8080/dokoTsubu/</a><br>\n"
					+ "</body></html>";

			// Group 99 sends without a group prefix and type 1 sends the body as HTML; any thrown
			// Exception lands in the catch below.
			send(99, toAddr, fromName, subject, message, 1);
			System.out.println("mail送信テスト正常");

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("mail送信テスト異常");
		}

	}

}
