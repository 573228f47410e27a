/*
 * Runs the application context with mail pointed at an in-process GreenMail SMTP server and Kafka
 * pointed at an embedded single-broker cluster. The GreenMail server is started once before all
 * tests and stopped after them. The Kafka rule creates three topics before the Spring context
 * resolves spring.embedded.kafka.brokers. The mail test inspects the delivered MIME message and
 * the result codes for bad recipients. The Kafka test reads one message back from each topic. The
 * last test pins the exception type and code for each refused send.
 */
package com.zalbera.springcloud.commonapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zalbera.springcloud.commonapi.base.entity.MessageInfo;
import com.zalbera.springcloud.commonapi.email.EmailService;
import com.zalbera.springcloud.commonapi.exception.CommonException;
import com.zalbera.springcloud.commonapi.exception.ParameterException;
import com.zalbera.springcloud.commonapi.message.MessageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.rule.KafkaEmbedded;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * EmailService against GreenMail and MessageService against an embedded Kafka broker.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = TwSpringCloudCommonApiApplication.class, properties = {"spring.mail.host=127.0.0.1",
		"spring.mail.port=3025", "spring.mail.username=robot@example.com", "spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}"})
public class MailAndMessageTest {

	// Static class rule, so the broker (1 node, controlled shutdown on) and its three topics exist
	// before the context is built and spring.kafka.bootstrap-servers can resolve.
	@ClassRule
	public static KafkaEmbedded kafka = new KafkaEmbedded(1, true, "messageDeliveryEvent", "messageDeliveryEvent_t1", "messageDeliveryEvent_b1");

	// Host and port must match spring.mail.host and spring.mail.port in the test properties, or
	// sendMail reaches no server.
	static GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	@Autowired
	EmailService emailService;

	@Autowired
	MessageService messageService;

	@BeforeClass
	public static void start() {
		mail.start();
	}

	@AfterClass
	public static void stop() {
		mail.stop();
	}

	@Test
	public void sendsHtmlMailWithTheInlineLogo() throws Exception {
		// The response entity is the recipient with the local part masked: "alice" keeps its first
		// and last letters and becomes "a***e".
		assertEquals("a***e@example.com", emailService.sendMail("alice@example.com", "Hello", "the code is 42").getResponseEntity());
		// Index 0 relies on this being the only mail received during the class; GreenMail keeps
		// messages across tests.
		MimeMessage received = mail.getReceivedMessages()[0];
		assertEquals("Hello", received.getSubject());
		assertEquals("robot@example.com", received.getFrom()[0].toString());
		String raw = GreenMailUtil.getWholeMessage(received);
		assertTrue(raw.contains("the code is 42"));
		// The HTML body refers to the logo by cid:logo, and the matching Content-ID part shows the
		// image is embedded inline, not linked.
		assertTrue(raw.contains("cid:logo"));
		assertTrue(raw.contains("Content-ID: <logo>"));
		// A blank recipient gives 10000 and a malformed one 10001, returned in the server result
		// rather than thrown.
		assertEquals("10000", emailService.sendMail(" ", "s", "t").getServerResult().getResultCode());
		assertEquals("10001", emailService.sendMail("not-an-address", "s", "t").getServerResult().getResultCode());
	}

	@Test
	public void sendsToTheBaseTenantAndBranchTopics() throws Exception {
		// Group "test" with auto-commit off; the key deserializer is replaced by a String one to
		// match the Consumer<String, String> type.
		Map<String, Object> props = KafkaTestUtils.consumerProps("test", "false", kafka);
		props.put("key.deserializer", org.apache.kafka.common.serialization.StringDeserializer.class);
		Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<String, String>(props).createConsumer();
		// Subscribes to all three topics of the rule so one poll loop can see every copy.
		kafka.consumeFromAllEmbeddedTopics(consumer);
		MessageInfo message = new MessageInfo();
		message.setMsgType("2");
		message.setContent("user added");
		message.setTenantId("t1");
		message.setBranchCode("b1");
		// With tenant t1 and branch b1 set, the send is expected to publish to the base topic and
		// to the _t1 and _b1 topics, and to give the message the id checked below.
		messageService.sendMessage(message);

		List<String> topics = new ArrayList<String>();
		// Deadline of 20 seconds so a missing copy fails the final comparison instead of looping
		// forever.
		long end = System.currentTimeMillis() + 20000;
		// Stops at three records; a duplicate delivery would count twice and also fail the
		// comparison.
		while (topics.size() < 3 && System.currentTimeMillis() < end) {
			ConsumerRecords<String, String> records = KafkaTestUtils.getRecords(consumer);
			for (ConsumerRecord<String, String> record : records) {
				assertTrue(record.value().contains("\"content\":\"user added\""));
				assertTrue(record.value().contains("\"id\":\"" + message.getId() + "\""));
				topics.add(record.topic());
			}
		}
		consumer.close();
		// Records from different topics arrive in no fixed order, so the list is sorted before
		// comparing.
		java.util.Collections.sort(topics);
		assertEquals("[messageDeliveryEvent, messageDeliveryEvent_b1, messageDeliveryEvent_t1]", topics.toString());
	}

	@Test
	public void refusesWhatItCannotSend() {
		try {
			// A null message is refused with ParameterException code 10000.
			messageService.sendMessage(null);
			throw new AssertionError("null message sent");
		} catch (ParameterException e) {
			assertEquals("10000", e.getCode());
		}
		try {
			// A message with no msgType is refused the same way.
			messageService.sendMessage(new MessageInfo());
			throw new AssertionError("message without type sent");
		} catch (ParameterException e) {
			assertEquals("10000", e.getCode());
		}
		try {
			// A bare context holding only MessageService has no Kafka template, so the send fails
			// with CommonException 99999 rather than a parameter error.
			new AnnotationConfigApplicationContext(MessageService.class).getBean(MessageService.class).sendMessage("topic", messageOfType("1"));
			throw new AssertionError("sent without template");
		} catch (CommonException e) {
			assertEquals("99999", e.getCode());
		}
		try {
			// A blank topic is refused with 10000 even though the message itself is valid.
			messageService.sendMessage(" ", messageOfType("1"));
			throw new AssertionError("sent to a blank topic");
		} catch (ParameterException e) {
			assertEquals("10000", e.getCode());
		}
	}

	// Sets only the type, which is enough to pass the type check so later checks are reached.
	static MessageInfo messageOfType(String type) {
		MessageInfo message = new MessageInfo();
		message.setMsgType(type);
		return message;
	}
}
