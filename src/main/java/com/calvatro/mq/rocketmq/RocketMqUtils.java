/*
 * Static helpers shared by the RocketMQ producer and consumer. They read settings from
 * OmqConfigUtil on each call, adjust group names for cloud mode, supply ACL credentials, and
 * convert between MqMessage objects and UTF-8 JSON message bodies. Nothing is cached here.
 */
package com.calvatro.mq.rocketmq;

import com.google.common.base.Charsets;
import com.calvatro.mq.common.MqUtils;
import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.properties.OmqConfigUtil;
import com.calvatro.mq.common.protocol.json.JsonBinder;
import com.calvatro.mq.producer.ProducerConfig;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.rocketmq.acl.common.AclClientRPCHook;
import org.apache.rocketmq.acl.common.SessionCredentials;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.remoting.RPCHook;

public class RocketMqUtils {
	/**
	 * Separates tags in a subscribe expression, which is why messageType may not contain it.
	 */
	public static final String TAG_DELIMITER = "||";
	/**
	 * Joins the parts of consumer group names.
	 */
	public static final String NAME_DELIMITER = "--";

	private static final String ROCKET_MQ_NAME_SERVER_ADDRESS = "omq.rocketmq.nameServerAddress";
	private static final String ROCKET_MQ_IS_CLOUD = "omq.rocketmq.isCloud";
	private static final String ROCKET_MQ_USE_PUBLIC_DOMAIN_FOR_OPENAPI = "omq.rocketmq.usePublicDomainForOpenApi";

	private static final String ROCKET_MQ_AK = "omq.rocketmq.ak";
	private static final String ROCKET_MQ_SK = "omq.rocketmq.sk";
	private static final String ROCKET_MQ_AUTO_CREATE = "omq.rocketmq.autoCreateResource";

	/**
	 * A missing or blank value throws instead of falling back to a default.
	 */
	public static String getNameServerAddress() {
		String result = OmqConfigUtil.getProperty(ROCKET_MQ_NAME_SERVER_ADDRESS, null);

		if (StringUtils.isBlank(result)) {
			throw new IllegalArgumentException(ROCKET_MQ_NAME_SERVER_ADDRESS + "不能为空");
		}

		return result;
	}

	/**
	 * 处理云环境下consumerGroup必须带前缀的的问题
	 */
	public static String handleConsumerGroup(String consumerGroup) {

		// Outside cloud mode the name is used as is, with no checks.
		if (!isCloud()) {
			return consumerGroup;
		}

		// For example, "orders--svc" becomes "GID_orders--svc", which is 15 bytes and passes both
		// checks, while a dot in the destination name or consumer id fails the character check.
		consumerGroup = "GID_".concat(consumerGroup);

		if (!consumerGroup.matches("[\\w\\-_]+")) {
			throw new IllegalArgumentException("Consumer group name can only contain letters, numbers, dashes (-) and underscores (_)." + " Your " +
					"consumer group name: " + consumerGroup);
		}

		// The regex allows only ASCII, so bytes equal characters. With the 4-byte prefix, the
		// lower limit fails only for empty input.
		int byteLength = consumerGroup.getBytes(Charsets.UTF_8).length;
		if (byteLength > 64 || byteLength < 5) {
			throw new IllegalArgumentException("Consumer group name length is limited to 5\u201364 bytes! " + "Your consumer group name: " + consumerGroup);
		}

		return consumerGroup;
	}

	/**
	 * Returns the name unchanged in every mode.
	 */
	public static String handleTopic(String topic) {
		return topic;
	}

	/**
	 * A missing property counts as false, and only "true" in any letter case turns cloud mode on.
	 */
	public static Boolean isCloud() {
		String cloud = OmqConfigUtil.getProperty(ROCKET_MQ_IS_CLOUD, "false");
		return Boolean.parseBoolean(cloud);
	}

	public static Boolean usePublicDomainForOpenApi() {
		String usePublicDomain = OmqConfigUtil.getProperty(ROCKET_MQ_USE_PUBLIC_DOMAIN_FOR_OPENAPI, "false");
		return Boolean.parseBoolean(usePublicDomain);
	}

	/**
	 * Unlike the other flags, this one defaults to true when unset.
	 */
	public static boolean isAutoCreateResource() {
		String enable = OmqConfigUtil.getProperty(ROCKET_MQ_AUTO_CREATE, "true");
		return Boolean.parseBoolean(enable);
	}

	public static RPCHook getAclRPCHook() {
		return new AclClientRPCHook(getCredentials());
	}

	/**
	 * Both keys are required. Only cloud mode calls this: through getAclRPCHook, and when
	 * CloudInstanceInfo parses a cloud endpoint.
	 */
	public static SessionCredentials getCredentials() {


		// A blank value counts as missing.
		String rocketMqAk = OmqConfigUtil.getProperty(ROCKET_MQ_AK, null);
		String rocketMqSk = OmqConfigUtil.getProperty(ROCKET_MQ_SK, null);
		if (StringUtils.isBlank(rocketMqAk) || StringUtils.isBlank(rocketMqSk)) {
			throw new IllegalArgumentException(ROCKET_MQ_AK + " 或 " + ROCKET_MQ_SK + " 不能为空");
		}

		return new SessionCredentials(rocketMqAk, rocketMqSk);
	}

	/**
	 * Decodes a raw message and converts its content to the given class, rethrowing the encoding
	 * exception unchecked.
	 */
	public static Object getMessageContent(MessageExt msg, Class clazz) {
		try {
			MqMessage mqMessage = RocketMqConsumerImpl.getMqMessage(msg);
			return mqMessage.transferContentToBean(clazz);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the MqMessage envelope and serialises it to UTF-8 JSON, the form
	 * RocketMqConsumerImpl.getMqMessage reads back.
	 */
	public static byte[] getMessageBody(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType,
	                                    ProducerConfig producerConfig) throws UnsupportedEncodingException {
		MqMessage mqMessage = MqUtils.generateMqMessage(content, properties, messageType, protocolType, producerConfig);
		JsonBinder jsonBinder = JsonBinder.getNonEmptyBinder();
		String str = jsonBinder.toJson(mqMessage);
		return str.getBytes("UTF-8");
	}
}
