/*
 * Stand-in of the cloud's RocketMQ OpenAPI (product "Ons"), for the tests on this machine; it is
 * not the cloud service. A plain HTTP server that takes the SDK's OnsTopicCreate and OnsGroupCreate
 * requests, does their work on the local broker through RocketMQ's admin client, keeps every
 * request it got, and answers a JSON with a RequestId. Any other action gets an error answer.
 */
package ons;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.protocol.route.BrokerData;
import org.apache.rocketmq.common.subscription.SubscriptionGroupConfig;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;

public class OnsOpenApiStandIn implements AutoCloseable {
    private final DefaultMQAdminExt admin = new DefaultMQAdminExt();
    private final HttpServer server;
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger throttled = new AtomicInteger();

    public OnsOpenApiStandIn(int port, String nameServerAddress) throws Exception {
        admin.setNamesrvAddr(nameServerAddress);
        admin.setInstanceName("ons-stand-in");
        admin.start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** For a test only: the next n requests are answered with the code Throttling.User. */
    public void throttleNext(int n) {
        throttled.set(n);
    }

    /** The parameters of each request, in the order they came. */
    public List<Map<String, String>> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        requests.add(params);
        String action = params.get("Action");
        int status = 200;
        String code = null;
        try {
            if (throttled.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                status = 400;
                code = "Throttling.User";
            } else if ("OnsTopicCreate".equals(action)) {
                for (BrokerData broker : admin.examineBrokerClusterInfo().getBrokerAddrTable().values()) {
                    admin.createAndUpdateTopicConfig(broker.selectBrokerAddr(), new TopicConfig(params.get("Topic"), 4, 4, 6));
                }
            } else if ("OnsGroupCreate".equals(action)) {
                SubscriptionGroupConfig group = new SubscriptionGroupConfig();
                group.setGroupName(params.get("GroupId"));
                for (BrokerData broker : admin.examineBrokerClusterInfo().getBrokerAddrTable().values()) {
                    admin.createAndUpdateSubscriptionGroupConfig(broker.selectBrokerAddr(), group);
                }
            } else {
                status = 404;
                code = "InvalidAction.NotFound";
            }
        } catch (Exception e) {
            status = 500;
            code = "InternalError";
        }
        String requestId = UUID.randomUUID().toString();
        byte[] body = (code == null ? "{\"RequestId\":\"" + requestId + "\"}"
                : "{\"RequestId\":\"" + requestId + "\",\"Code\":\"" + code + "\",\"Message\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    @Override
    public void close() {
        server.stop(0);
        admin.shutdown();
    }
}
