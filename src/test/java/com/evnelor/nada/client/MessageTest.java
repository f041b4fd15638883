/*
 * Tests how Message parses wire text of the form type, reserved, sent time, body time and body,
 * separated by colons. It checks that a message survives the round trip through markAsSent and
 * toString, and that texts with too few parts are refused. It also checks that parameter message
 * bodies split into MessageStatements and that statements check their type letter.
 */
package com.evnelor.nada.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

public class MessageTest {

    @Test
    public void parsesTheFiveParts() throws Exception {
        // Only the first four colons separate parts, so a body that holds colons of its own, like
        // "Nx=1:2", stays whole.
        Message message = new Message("13:N:1000:2000:Nx=1:2");
        assertEquals(13, message.getType());
        assertEquals("N", message.getReserved());
        assertEquals(1000, message.getSentTimestamp().getTime());
        assertEquals(2000, message.getBodyTimestamp().getTime());
        assertEquals("Nx=1:2", message.getBody());
    }

    @Test
    public void writesWhatItParses() throws Exception {
        Message sent = new Message(17, new Date(), "_speed");
        // markAsSent stamps the sent time that toString writes out. Checking the parsed copy at
        // 149 proves the timestamp survives the trip.
        sent.markAsSent();
        Message read = new Message(sent.toString());
        assertEquals(17, read.getType());
        assertEquals("_speed", read.getBody());
        assertEquals(sent.getSentTimestamp(), read.getSentTimestamp());
    }

    @Test
    public void badlyFormedMessagesAreRefused() throws Exception {
        // None of these texts has five parts: "13" has one, ":13" has an empty type, and "13:N"
        // stops after the reserved part.
        String[] texts = { "13", ":13", "13:N" };
        for (int i = 0; i < texts.length; i++) {
            try {
                new Message(texts[i]);
                fail(texts[i]);
            } catch (MessageException expected) {
            }
        }
    }

    @Test
    public void parameterMessagesSplitIntoStatements() throws Exception {
        // Statements are separated by ';'. A type letter leads each one, '=' sets a value and '?'
        // describes the parameter. The N value 3 comes back as the double text "3.0", and the B
        // value false comes back as "0".
        MessageStatement[] statements = new Message("13::1:1:Nspeed=3;Bon=false;Slabel?a name").getBodyStatements();
        assertEquals(3, statements.length);
        assertEquals("3.0", statements[0].getParameterValue());
        assertEquals("0", statements[1].getParameterValue());
        assertEquals(MessageStatement.PARAMETER_OPERATOR_DESCRIBE, statements[2].getOperator());
        assertEquals("a name", statements[2].getParameterDescription());

        // A type-2 body gives no statements at all, while a type-13 message with an empty body is
        // refused.
        assertEquals(0, new Message("2::1:1:x").getBodyStatements().length);
        try {
            new Message("13::1:1:").getBodyStatements();
            fail();
        } catch (MessageException expected) {
        }
    }

    @Test
    public void statementsCheckTheirType() throws Exception {
        // A value that is not a number is cast to "0" for type N rather than refused. An unknown
        // type letter such as X does throw.
        assertEquals("0", new MessageStatement("Nspeed=fast").getParameterValue());
        try {
            new MessageStatement("Xspeed=1");
            fail();
        } catch (ParameterTypeException expected) {
        }
    }
}
