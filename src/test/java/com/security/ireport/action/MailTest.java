/*
 * Tests mailing a report through exportAndSendEmail, with GreenMailRule running an SMTP server
 * around each test. send() opens appFlow, runs the first query and mails it with the given
 * subject, main and copy recipients and comma-separated export types. The tests check the mail
 * page's attributes, the received messages and their zip attachment, the refusal of bad input, an
 * empty type list and a stopped server.
 */
package com.security.ireport.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

/**
 * Mailing a report, with GreenMail as the SMTP server of the tests' ireport.properties, on a port
 * of their own so that a GreenMail started by hand on 3025 does not stand in the way.
 */
public class MailTest extends ReportTestSupport {
    
    @Rule
    public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.port(3026));
    
    private String send(String theme, String to, String cc, String types)
        throws Exception {
        Long id = open(COND);
        firstQuery(id, COND);
        return run("exportAndSendEmail", "sessionId", id, "theme", theme, "mainAddressees", to, "ccAddressee", cc,
            "content", "See the attachment.", "exportTypes", types);
    }
    
    @Test
    public void mailPageOffersExportTypesAndSubject()
        throws Exception {
        Long id = open(COND);
        assertEquals("success", run("sendMailPage", "sessionId", id, "type", "email"));
        assertEquals(Arrays.asList("pdf", "excel", "html", "csv", "rtf"), request.getAttribute("exeportList"));
        // The default subject is the report name with its spaces removed and a timestamp in
        // parentheses: eight digits, then _hh_mm_ss.
        assertTrue(((String)request.getAttribute("mailTheme")).matches("Applicationtraffic\\(\\d{8}_\\d\\d_\\d\\d_\\d\\d\\)"));
        // Only email is a known page type; fax answers input.
        assertEquals("input", run("sendMailPage", "sessionId", id, "type", "fax"));
    }
    
    @Test
    public void mailsZipOfChosenExports()
        throws Exception {
        send("Weekly traffic", "alice@example.org;bob@example.org", "carol@example.org", "pdf,excel");
        assertEquals("success", body());
        MimeMessage[] mails = greenMail.getReceivedMessages();
        // GreenMail stores one copy per delivered recipient, so two main recipients and one copy
        // recipient give three messages.
        assertEquals(3, mails.length);
        assertEquals("Weekly traffic", mails[0].getSubject());
        assertEquals("carol@example.org", mails[0].getHeader("Cc", ","));
        Multipart parts = (Multipart)mails[0].getContent();
        assertEquals("See the attachment.", parts.getBodyPart(0).getContent());
        String zipName = parts.getBodyPart(1).getFileName();
        // The attachment is one zip named like the default subject, not like the chosen subject.
        assertTrue(zipName.matches("Applicationtraffic\\(.*\\)\\.zip"));
        List<String> entries = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(parts.getBodyPart(1).getInputStream())) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // Cuts the four characters of ".zip" to get the folder name used inside the zip.
        String base = zipName.substring(0, zipName.length() - 4);
        // Entries follow the chosen types in order, inside one folder; excel is written as .xls.
        assertEquals(Arrays.asList(base + "/" + base + ".pdf", base + "/" + base + ".xls"), entries);
        // The logged target masks each main recipient's local part after its first character.
        assertTrue(optLog.get(optLog.size() - 1).contains(
            "target=a***@example.org;b***@example.org targetLocal=true result=1 detail=report.commom.sysLog.success"));
    }
    
    @Test
    public void refusesBadAddressesAndSubjects()
        throws Exception {
        assertEquals("input", send("Weekly", "not-an-address", "", "pdf"));
        // A copy address whose local part is 53 characters long is refused.
        assertEquals("input", send("Weekly", "a@example.org", "x" + "y".repeat(52) + "@example.org", "pdf"));
        // A subject that holds markup is refused.
        assertEquals("input", send("<b>Weekly</b>", "a@example.org", "", "pdf"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
    
    @Test
    public void sendsNothingWithoutExportTypes()
        throws Exception {
        // With no export types the action answers an empty body and sends nothing.
        send("Weekly", "a@example.org", "", "");
        assertEquals("", body());
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
    
    @Test
    public void answersTheMailServersFailure()
        throws Exception {
        // With the server stopped, the answer carries the connection error and the failure is
        // logged.
        greenMail.stop();
        send("Weekly", "a@example.org", "", "rtf");
        assertTrue(body(), body().contains("Couldn't connect"));
        assertTrue(optLog.get(optLog.size() - 1).contains("result=0 detail=report.commom.sysLog.failure"));
    }
}
