/*
 * Checks the subscribe payloads sent on joining, on seeing another player and after a disconnect.
 * subscriptions() pulls the pekhuisyn:subscribe lines out of a Game's output and decodes each
 * payload.
 */
package me.veldanor.skin_changer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 10: skin update subscriptions. */
class SubscriptionTest {
    static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";

    /** The subscribe payloads in the output, each decoded as its fields. */
    static List<String> subscriptions(String output) throws IOException {
        List<String> sent = new ArrayList<>();
        for (String line : output.split("\n")) {
            if (!line.startsWith("[sent] pekhuisyn:subscribe "))
                continue;
            // 27 is the length of "[sent] pekhuisyn:subscribe ", which leaves the payload as hex,
            // read back with DataInputStream as UTF strings and a long.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(HexFormat.of().parseHex(line.substring(27))));
            String command = in.readUTF();
            // A payload holding only its command, like subscribe_all_online, stays bare; one with
            // a UUID and version reads "subscribe_player <uuid> v0".
            sent.add(in.available() == 0 ? command : command + " " + in.readUTF() + " v" + in.readLong());
        }
        return sent;
    }

    @Test
    void joinAndPlayersSubscribeOnceUntilDisconnect(@TempDir Path dir) throws Exception {
        Game game = new Game(dir);
        assertEquals(List.of("subscribe_player " + STEVE + " v0", "subscribe_all_online"), subscriptions(game.send("join Steve")));
        String alex = "player Alex " + Game.ALEX + " 3 0 0";
        assertEquals(List.of("subscribe_player " + Game.ALEX + " v0"), subscriptions(game.send(alex)));
        assertEquals(List.of(), subscriptions(game.send(alex)));
        // Sending the same three commands after a disconnect repeats every subscription, so the
        // subscribed set was cleared.
        assertEquals(List.of("subscribe_player " + STEVE + " v0", "subscribe_all_online", "subscribe_player " + Game.ALEX + " v0"),
                subscriptions(game.send("disconnect", "join Steve", alex)));
    }
}
