/*
 * Parses the RocketMQ name-server address once per process into the cloud settings needed for
 * OpenAPI calls: whether the endpoint is under aliyuncs.com, its instance id, region, internal
 * flag, OpenAPI domain and credentials. getInstance lazily creates the single instance with
 * double-checked locking on the volatile field, and each getter then reads fields set when that
 * instance was built.
 */
package com.calvatro.mq.rocketmq.openapi;

import com.calvatro.mq.rocketmq.RocketMqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.rocketmq.acl.common.SessionCredentials;

/**
 * @Description 阿里云实例信息
 **/

public class CloudInstanceInfo {
    /** 单例 */
    private static volatile CloudInstanceInfo instance;

    private static final String PRIVATE_DOMAIN_TEMPLATE = "ons-vpc.${regionId}.aliyuncs.com";
    private static final String PUBLIC_DOMAIN_TEMPLATE = "ons.${regionId}.aliyuncs.com";
    private static final String INTERNAL_TAG = "mq-internal";

    /** 是否云环境，云环境才能调用阿里OpenApi */
    private boolean cloud;

    private String instanceId;
    private String regionId;

    /** 阿里云 OpenApi的接入域名 */
    private String domain;

    /** 是否内网接入点 */
    private boolean internal;

    /** ak */
    private String accessKey;

    /** sk */
    private String secretKey;


    private CloudInstanceInfo(boolean cloud) {
        this.cloud = cloud;
    }

    public static CloudInstanceInfo getInstance() {
        if (instance == null) {
            synchronized (CloudInstanceInfo.class) {
                if (instance == null) {
                    // If parsing throws, instance stays null, so the next call reads and parses
                    // the address again.
                    instance = ofNameServer(RocketMqUtils.getNameServerAddress());
                }
            }
        }
        return instance;
    }

    private static CloudInstanceInfo ofNameServer(String accessEndpoint) {
        if (StringUtils.isBlank(accessEndpoint)) {
            throw new IllegalArgumentException("Access endpoint not be empty!");
        }
        // Any other host gives a non-cloud instance whose remaining fields stay null or false, and
        // no credentials are fetched.
        if (!accessEndpoint.contains("aliyuncs.com")) {
            return new CloudInstanceInfo(false);
        }
        if (accessEndpoint.startsWith("http://")) {
            accessEndpoint = accessEndpoint.replaceFirst("http://", "");
        }

        // Only the first of several comma-separated addresses is parsed; the rest are ignored.
        if (accessEndpoint.contains(",")) {
            accessEndpoint = accessEndpoint.split(",")[0];
        }

        // Example: "abc.cn-hangzhou.mq-internal.aliyuncs.com:8080" splits into abc, cn-hangzhou,
        // mq-internal, aliyuncs and com:8080, giving instance id abc and region cn-hangzhou; a
        // port stays in the last part, which is never read.
        String[] split = accessEndpoint.split("\\.");
        if (split.length != 5) {
            throw new IllegalArgumentException(
                    "Access endpoint incorrect! url: " + accessEndpoint);
        }

        CloudInstanceInfo info = new CloudInstanceInfo(true);
        info.instanceId = split[0];
        info.regionId = split[1];
        info.internal = INTERNAL_TAG.equals(split[2]);
        // The VPC domain is used only for an internal endpoint when the public-domain option is
        // off; region cn-hangzhou gives ons-vpc.cn-hangzhou.aliyuncs.com there and
        // ons.cn-hangzhou.aliyuncs.com otherwise.
        info.domain = (!info.internal || RocketMqUtils.usePublicDomainForOpenApi()) ? PUBLIC_DOMAIN_TEMPLATE.replace("${regionId}", info.regionId) : PRIVATE_DOMAIN_TEMPLATE.replace("${regionId}", info.regionId);

        SessionCredentials credentials = RocketMqUtils.getCredentials();
        info.accessKey = credentials.getAccessKey();
        info.secretKey = credentials.getSecretKey();
        return info;
    }

    public boolean isCloud() {
        return cloud;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isInternal() {
        return internal;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
