// Stand-in of the game for calnevel: a namespaced id such as minecraft:music.overworld.desert.
package net.minecraft.resources;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record Identifier(String namespace, String path) {
    /** The id as its UTF-8 text, after the text's length. */
    public static final StreamCodec<ByteBuf, Identifier> STREAM_CODEC = new StreamCodec<>() {
        public Identifier decode(ByteBuf buf) {
            byte[] text = new byte[ByteBufCodecs.VAR_INT.decode(buf)];
            buf.readBytes(text);
            return parse(new String(text, StandardCharsets.UTF_8));
        }

        public void encode(ByteBuf buf, Identifier id) {
            byte[] text = id.toString().getBytes(StandardCharsets.UTF_8);
            ByteBufCodecs.VAR_INT.encode(buf, text.length);
            buf.writeBytes(text);
        }
    };

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    /** "namespace:path", or a bare path in the minecraft namespace. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? withDefaultNamespace(text) : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
