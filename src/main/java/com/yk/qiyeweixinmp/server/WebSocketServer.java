/*
 * Keeps every open WebSocket session in a static map keyed by the sid path segment, so several
 * pages can share one id and sendInfo reaches them all. The container makes one endpoint instance
 * per connection, so the map must be static and concurrent to be seen from any instance.
 */
package com.yk.qiyeweixinmp.server;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Pages connect under an id (the external user id they show) and are pushed what changes for it.
 */
@Slf4j
@Component
@ServerEndpoint("/webSocket/{sid}")
public class WebSocketServer {
    private static final Map<String, Set<Session>> SESSIONS = new ConcurrentHashMap<>();

    @OnOpen
    public void onOpen(Session session, @PathParam("sid") String sid) {
        // computeIfAbsent creates each id's set only once, even when two connections open at the
        // same time.
        SESSIONS.computeIfAbsent(sid, k -> ConcurrentHashMap.newKeySet()).add(session);
        log.info("WebSocket连接：{}", sid);
    }

    @OnClose
    public void onClose(Session session, @PathParam("sid") String sid) {
        // The set stays in the map after its last session closes.
        SESSIONS.getOrDefault(sid, Set.of()).remove(session);
    }

    public void sendInfo(String message, String sid) {
        for (Session session : SESSIONS.getOrDefault(sid, Set.of())) {
            try {
                // A failed send is logged, and the loop goes on to the remaining sessions of the
                // id.
                session.getBasicRemote().sendText(message);
            } catch (IOException e) {
                log.warn("WebSocket推送失败：{}", sid, e);
            }
        }
    }
}
