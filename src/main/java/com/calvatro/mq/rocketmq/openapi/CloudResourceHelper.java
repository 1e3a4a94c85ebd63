/*
 * Creates topics and consumer groups through the OpenAPI, but only when the name-server endpoint
 * is a cloud one and auto-creation is enabled. Loading the class builds the shared client from
 * CloudInstanceInfo, so a blank name-server address makes class initialisation fail. A static map
 * marks each topic or group name on its first request, so later calls for the same name send
 * nothing. Already-existing resources count as success, throttling is retried after one-second
 * sleeps, and any other failure is rethrown as a RuntimeException.
 */
package com.calvatro.mq.rocketmq.openapi;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.ons.model.v20190214.OnsGroupCreateRequest;
import com.aliyuncs.ons.model.v20190214.OnsGroupCreateResponse;
import com.aliyuncs.ons.model.v20190214.OnsTopicCreateRequest;
import com.aliyuncs.ons.model.v20190214.OnsTopicCreateResponse;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;
import com.calvatro.mq.rocketmq.RocketMqUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudResourceHelper {

    public static final int RETRY_NUM = 5;

    public static final String THROTTLING_USER = "Throttling.User";


    private static Logger logger = LoggerFactory.getLogger(CloudResourceHelper.class);

    /**
     * Built once during class initialisation; it is null outside the cloud or with auto-creation
     * off, the same condition the init methods check before using it.
     */
    private static IAcsClient client = createClient();

    /**
     * Keys are prefixed with TOPIC# or GROUP#, so a topic and a group of the same name stay
     * distinct; only the key's presence matters, never the value.
     */
    private static ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
    private static Object placeholder = new Object();

    private static IAcsClient createClient() {
        CloudInstanceInfo instanceInfo = CloudInstanceInfo.getInstance();
        if (instanceInfo.isCloud() && RocketMqUtils.isAutoCreateResource()) {
            IClientProfile profile = DefaultProfile
                    .getProfile(instanceInfo.getRegionId(), instanceInfo.getAccessKey(), instanceInfo.getSecretKey());
            DefaultProfile.addEndpoint(instanceInfo.getRegionId(), "Ons", instanceInfo.getDomain());
            DefaultAcsClient client = new DefaultAcsClient(profile);
            logger.info("Ali open api client created.");
            return client;
        }
        return null;
    }

    public static void initTopic(String topicName) {
        initTopic(topicName, false, RETRY_NUM);
    }

    public static void initTopic(String topicName, boolean forceCreate, int retryNum) {
        if (CloudInstanceInfo.getInstance().isCloud() && RocketMqUtils.isAutoCreateResource()) {
            // putIfAbsent returns null only to the first caller, so concurrent callers for one
            // name send a single request; the key stays even if that request fails, which is why
            // retries pass forceCreate=true to get past it.
            if (forceCreate || (map.putIfAbsent("TOPIC#" + topicName, placeholder) == null)) {
                OnsTopicCreateRequest req = new OnsTopicCreateRequest();
                req.setActionName("OnsTopicCreate");
                req.setMessageType(0);
                req.setInstanceId(CloudInstanceInfo.getInstance().getInstanceId());
                req.setTopic(topicName);
                try {
                    OnsTopicCreateResponse res = client.getAcsResponse(req);
                    logger.info("Create topic success, topic: {}. RequestId:{}", topicName,
                            res.getRequestId());
                } catch (ClientException e) {
                    if ("BIZ_TOPIC_EXISTED".equals(e.getErrCode())) {
                    } else if ("Topic.Existed".equals(e.getErrCode())) {
                    } else if (THROTTLING_USER.equals(e.getErrCode())) {
                        // With RETRY_NUM 5 the counts run 5, 4, 3, 2, 1, 0: one first request plus
                        // five retries, about five seconds of sleep, after which throttling is
                        // dropped without an exception.
                        if (retryNum <= 0) {
                            return;
                        }
                        logger.info("retryNum: " + retryNum + " on exception: " + e.getMessage());
                        // The sleep blocks the calling thread; an exception from it or from the
                        // recursive call leaves this handler directly, not through the catch
                        // below.
                        sleepOneSecond();
                        initTopic(topicName, true, retryNum - 1);
                    } else {
                        throw new RuntimeException("Topic init failed. topic name: " + topicName,
                                e);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Topic init failed. topic name: " + topicName,
                            e);
                }
            }
        }
    }

    /**
     * Wraps InterruptedException in an unchecked exception so the retry paths need not declare it.
     */
    private static void sleepOneSecond() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void initConsumerGroup(String groupId) {
        initConsumerGroup(groupId, false, RETRY_NUM);
    }

    public static void initConsumerGroup(String groupId, boolean forceCreate, int retryNum) {
        if (CloudInstanceInfo.getInstance().isCloud() && RocketMqUtils.isAutoCreateResource()) {
            // Same marking and retry rules as initTopic, with GROUP# keys and group-existence
            // error codes.
            if (forceCreate || (map.putIfAbsent("GROUP#" + groupId, placeholder) == null)) {
                OnsGroupCreateRequest req = new OnsGroupCreateRequest();
                req.setActionName("OnsGroupCreate");
                req.setInstanceId(CloudInstanceInfo.getInstance().getInstanceId());
                req.setGroupId(groupId);
                try {
                    OnsGroupCreateResponse res = client.getAcsResponse(req);
                    logger.info("Create group success, groupId: {}. RequestId:{}", groupId, res.getRequestId());
                } catch (ClientException e) {
                    if ("BIZ_SUBSCRIPTION_EXISTED".equals(e.getErrCode())) {
                    } else if ("Group.Existed".equals(e.getErrCode())) {
                    } else if (THROTTLING_USER.equals(e.getErrCode())) {
                        if (retryNum <= 0) {
                            return;
                        }
                        logger.info("retryNum: " + retryNum + " on exception: " + e.getMessage());
                        sleepOneSecond();
                        initConsumerGroup(groupId, true, retryNum - 1);
                    } else {
                        throw new RuntimeException("Consumer group init failed. group id: " + groupId, e);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Consumer group init failed. group id: " + groupId, e);
                }
            }
        }
    }
}
