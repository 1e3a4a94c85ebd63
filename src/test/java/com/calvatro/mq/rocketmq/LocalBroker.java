package com.calvatro.mq.rocketmq;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.message.MessageDecoder;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.QueryMessageResult;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * A real RocketMQ name server and broker, in this JVM on loopback, with a store in a temp dir.
 */
public class LocalBroker implements AutoCloseable {
    private final File dir;
    private final NamesrvController namesrv;
    private final BrokerController broker;

    /**
     * The topics are created on the broker before it registers with the name server.
     */
    public LocalBroker(String... topics) throws Exception {
        // As the broker's own startup does: without it the name server reads the registration in the
        // oldest format and takes in no topic.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        dir = Files.createTempDirectory("rocketmq").toFile();
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(new File(dir, "kvConfig.json").getPath());
        namesrvConfig.setConfigStorePath(new File(dir, "namesrv.properties").getPath());
        NettyServerConfig namesrvServer = new NettyServerConfig();
        namesrvServer.setListenPort(freePort());
        namesrv = new NamesrvController(namesrvConfig, namesrvServer);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("local");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(getNameServerAddress());
        NettyServerConfig brokerServer = new NettyServerConfig();
        brokerServer.setListenPort(freePort());
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(dir.getPath());
        store.setStorePathCommitLog(new File(dir, "commitlog").getPath());
        store.setHaListenPort(brokerServer.getListenPort() + 1);
        store.setMappedFileSizeCommitLog(8 * 1024 * 1024);
        store.setMappedFileSizeConsumeQueue(10000 * 20);
        store.setMaxIndexNum(10000);
        store.setMaxHashSlotNum(1000);
        // Redelivered messages come back after a second.
        store.setMessageDelayLevel("1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s 1s");
        broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), store);
        if (!broker.initialize()) {
            throw new IllegalStateException("broker did not initialize");
        }
        for (String topic : topics) {
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, 6));
        }
        broker.start();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The stored message of a message id that a send returned.
     */
    public MessageExt find(String topic, String msgId) throws InterruptedException {
        // The store indexes a message by its id shortly after it is written.
        for (int i = 0; i < 50; i++) {
            QueryMessageResult result = broker.getMessageStore().queryMessage(topic, msgId, 1, 0, Long.MAX_VALUE);
            if (!result.getMessageBufferList().isEmpty()) {
                return MessageDecoder.decode(result.getMessageBufferList().get(0));
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no stored message " + msgId);
    }

    public String getNameServerAddress() {
        return "127.0.0.1:" + namesrv.getNettyServerConfig().getListenPort();
    }

    @Override
    public void close() {
        broker.shutdown();
        namesrv.shutdown();
        UtilAll.deleteFile(dir);
    }
}
