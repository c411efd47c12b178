// Stand-in for the host (Minecraft 1.21.1), not the real game: just what the mod, its example and tests call.
package net.minecraft.network.chat.contents;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * A text from the language file, rendered in English from assets/spreadloot/lang/en_us.json on the
 * class path; %s takes the next argument, %1$s the first; an unknown key renders as itself.
 */
public record TranslatableContents(String key, List<Object> args) implements ComponentContents {
    private static final Map<String, String> LANGUAGE = load();
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?s|%%");

    public TranslatableContents(String key, Object... args) {
        this(key, Collections.unmodifiableList(Arrays.asList(args.clone())));
    }

    @Override
    public String render() {
        Matcher m = PLACEHOLDER.matcher(LANGUAGE.getOrDefault(key, key));
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String text = "%";
            if (!m.group().equals("%%")) {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index past the arguments gives an empty text here; Minecraft instead shows
                // the whole translated pattern unformatted.
                Object arg = i < args.size() ? args.get(i) : "";
                text = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        return m.appendTail(out).toString();
    }

    private static Map<String, String> load() {
        try (InputStream in = TranslatableContents.class.getResourceAsStream("/assets/spreadloot/lang/en_us.json")) {
            if (in == null) return Map.of();
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() {}.getType());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
