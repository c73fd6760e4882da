// Stand-in for the game's MutableComponent: a literal text or a translation key with arguments,
// looked up in assets/<namespace>/lang/en_us.json on the classpath, followed by appended parts.
// A part with a RUN_COMMAND click event shows the command it runs after its text.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(Style style) {
        // Replaces the whole style; the game's version merges it, and fields the new style leaves
        // unset keep their old values.
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting color) {
        return withStyle(style.withColor(color));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : translate());
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        ClickEvent click = style.clickEvent();
        if (click != null && click.getAction() == ClickEvent.Action.RUN_COMMAND) {
            out.append('(').append(click.getValue()).append(')');
        }
        return out.toString();
    }

    private String translate() {
        String namespace = key.substring(0, key.indexOf('.'));
        String template = LANGUAGES.computeIfAbsent(namespace, MutableComponent::load).get(key);
        if (template == null) {
            return key;
        }
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        }
        return String.format(template, shown);
    }

    private static Map<String, String> load(String namespace) {
        try (InputStream in = MutableComponent.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            return in == null ? Map.of() : new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() { }.getType());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
