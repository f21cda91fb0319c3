/*
 * Serves the report module's requests to the log server. Back tasks are inserted and later marked
 * ready in report_back_task, each call using a fresh connection from IReportConfigUtil. The
 * current user is read from the Struts context or the HTTP session, and exceptions are logged and
 * rethrown unchecked. Mail goes out over SMTP. Database failures surface as IllegalStateException,
 * while mail failures come back as the returned text.
 */
package com.security.ireport.util;

import com.hs.lego.cbb.user.sdk.model.User;
import com.hs.lego.core.base.constant.Module;
import com.hs.lego.core.sdk.exception.LegoCheckedException;
import com.hs.lego.core.sdk.log.Log;
import com.hs.lego.core.sdk.log.LogFactory;
import com.opensymphony.xwork2.ActionContext;
import com.security.ireport.model.vo.BackTask;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.struts2.ServletActionContext;

/**
 * What the report module asks of the log server: back tasks, the user, business exceptions and
 * mail.
 */
public final class ProductFaceUtil {
    
    private static final Log LOGGER = LogFactory.getInstance(Module.ATIC_CBB_REPORT);
    
    private static final ProductFaceUtil INSTANCE = new ProductFaceUtil();
    
    private ProductFaceUtil() {
    }
    
    public static ProductFaceUtil getInstance() {
        return INSTANCE;
    }
    
    /**
     * Stores the task under that report session id.
     * 
     * @return the task's new id
     */
    public long addBackTask(BackTask task, Long sessionId) {
        // Binds seven columns in this order; the id is not inserted and is read back from the
        // generated keys.
        String sql = "INSERT INTO report_back_task (session_id, report_id, report_name, report_condition, state, "
            + "create_date, end_date) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (Connection conn = IReportConfigUtil.getInstance().getConnection();
            PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // setObject keeps a null session id as SQL NULL, where setLong would fail on unboxing.
            ps.setObject(1, sessionId);
            ps.setString(2, task.getReportId());
            ps.setString(3, task.getReportName());
            ps.setString(4, task.getReportCondition());
            ps.setInt(5, task.getState());
            ps.setLong(6, task.getCreateDate());
            // getEndDate is a Long, so through setObject a task with no end date gets SQL NULL.
            ps.setObject(7, task.getEndDate());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // The statement inserts a single row, so the first generated key is the new task's
                // id.
                keys.next();
                return keys.getLong(1);
            }
        }
        catch (SQLException e) {
            // Wraps the checked SQLException so callers need not declare it; try-with-resources
            // has already closed the statement and connection.
            throw new IllegalStateException("back task cannot be stored: " + e.getMessage(), e);
        }
    }
    
    /**
     * Marks the task ready: state 1 and its end date now.
     */
    public void setBaskTaskIsPrepare(long backTaskId) {
        // An unknown id updates no rows and raises nothing.
        try (Connection conn = IReportConfigUtil.getInstance().getConnection();
            PreparedStatement ps = conn.prepareStatement("UPDATE report_back_task SET state = 1, end_date = ? WHERE id = ?")) {
            // The end date is taken at marking time in epoch milliseconds, matching createDate.
            ps.setLong(1, System.currentTimeMillis());
            ps.setLong(2, backTaskId);
            ps.executeUpdate();
        }
        catch (SQLException e) {
            throw new IllegalStateException("back task cannot be marked: " + e.getMessage(), e);
        }
    }
    
    /**
     * @return the name of the ActionContext's currentUser, else of the HTTP session's, else null
     */
    public String getUserName() {
        ActionContext ctx = ActionContext.getContext();
        // The action context is checked first; the session is consulted only when the context
        // holds no user and a request exists.
        Object user = null == ctx ? null : ctx.get("currentUser");
        if (null == user && null != ctx && null != ServletActionContext.getRequest()) {
            user = ServletActionContext.getRequest().getSession().getAttribute("currentUser");
        }
        // Any object found is cast to the platform User; null means no user was found.
        return null == user ? null : ((User)user).getUserName();
    }
    
    /**
     * @return whether e is a business failure with an error code
     */
    public boolean isBusinessException(Exception e) {
        return e instanceof LegoCheckedException;
    }
    
    /**
     * Logs msg at level and rethrows e.
     */
    public void throwProductException(String msg, String level, Exception e) {
        // Logged with the level text as prefix, e.g. level "ERROR" and msg "export failed" give
        // "ERROR export failed".
        LOGGER.error(level + " " + msg);
        if (e instanceof RuntimeException) {
            throw (RuntimeException)e;
        }
        // Checked exceptions, and a null e, are wrapped, so the method always ends by throwing.
        throw new IllegalStateException(msg, e);
    }
    
    /**
     * Mails the attachment through the SMTP server of mail.smtp.host and mail.smtp.port.
     * 
     * @param addressees element 0 the addressees, element 1 if present those on copy, each
     *            separated by ';'
     * @return "success", or the failure's message
     */
    public String notifySendEmail(String[] addressees, String theme, String content, String attachment) {
        IReportConfigUtil config = IReportConfigUtil.getInstance();
        Properties props = new Properties();
        props.put("mail.smtp.host", config.getConfig("mail.smtp.host"));
        props.put("mail.smtp.port", config.getConfig("mail.smtp.port"));
        // Both timeouts are 10000 ms, so an unreachable server fails the send rather than hanging.
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(config.getConfig("mail.from")));
            // InternetAddress.parse splits on commas, so addressees written "first;second" become
            // "first,second" and two recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(addressees[0].replace(';', ',')));
            if (addressees.length > 1) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(addressees[1].replace(';', ',')));
            }
            message.setSubject(theme, "UTF-8");
            MimeBodyPart text = new MimeBodyPart();
            text.setText(null == content ? "" : content, "UTF-8");
            MimeBodyPart file = new MimeBodyPart();
            file.attachFile(attachment);
            // The text part comes first and the attachment second; attachFile reads the file at
            // that path, and an unreadable one ends in the IOException branch.
            message.setContent(new MimeMultipart(text, file));
            Transport.send(message);
            return "success";
        }
        catch (MessagingException e) {
            LOGGER.error("mail failed: " + e.getMessage());
            // Failures return the exception's message instead of throwing; callers can tell
            // success only by the exact text "success".
            return e.getMessage();
        }
        catch (IOException e) {
            LOGGER.error("mail failed: " + e.getMessage());
            return e.getMessage();
        }
    }
}
