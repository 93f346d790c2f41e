package com.dorbedor.mvp;

import java.util.List;

/**
 * Plantilla de chat ChatML de Qwen: formatea los mensajes como turnos
 * {@code <|im_start|>rol\n…contenido…<|im_end|>\n} y abre el turno del asistente con el bloque
 * vacío de «thinking» ya cerrado, {@code <|im_start|>assistant\n<think>\n\n</think>\n\n}.
 *
 * <p>El contenido de cada turno se neutraliza: cualquier secuencia {@code <|} recibe un
 * zero-width space entre el {@code <} y el {@code |}, para que no se emita como delimitador
 * especial.
 */
public final class QwenChatTemplate {

    private static final String IM_START = "<|im_start|>";
    private static final String IM_END = "<|im_end|>\n";
    private static final String ROLE_SYSTEM = "system";
    private static final String ROLE_ASSISTANT = "assistant";
    /** Bloque «thinking» vacío que la plantilla pre-renderiza en el turno del asistente. */
    private static final String EMPTY_THINK_BLOCK = "<think>\n\n</think>\n\n";

    /** Apertura literal de marcadores especiales como {@code <|im_start|>}, {@code <|im_end|>}, … */
    private static final String SPECIAL_MARKER_OPEN = "<|";
    /** Zero-width space intercalado para que el marcador no tokenice como delimitador especial. */
    private static final String ZERO_WIDTH_SPACE = "\u200B";

    private QwenChatTemplate() {}

    /** Mensaje ya aplanado a un rol de la plantilla. */
    public static final class Message {
        public final String role;
        public final String content;

        public Message(String role, String content) {
            if (role == null || role.trim().isEmpty()) {
                throw new IllegalArgumentException("role vacio");
            }
            this.role = role;
            // Null content becomes an empty turn body rather than the text "null". The role is
            // stored untrimmed, even though it is checked after trimming.
            this.content = content == null ? "" : content;
        }
    }

    /**
     * Construye el prompt ChatML completo: turno {@code system} (omitido si el prompt está vacío),
     * los {@code messages} en orden, y el arranque del turno vacío del asistente con el bloque
     * «thinking» ya cerrado (generación sin pensamiento).
     */
    public static String build(String systemPrompt, List<Message> messages) {
        StringBuilder prompt = new StringBuilder();
        // Only a null or empty prompt omits the system turn; a whitespace-only prompt still
        // produces one.
        if (systemPrompt != null && !systemPrompt.isEmpty()) {
            appendTurn(prompt, ROLE_SYSTEM, systemPrompt);
        }
        if (messages != null) {
            for (Message message : messages) {
                appendTurn(prompt, message.role, message.content);
            }
        }
        // Example: build("", [user "hi"]) gives
        // "<|im_start|>user\nhi<|im_end|>\n<|im_start|>assistant\n<think>\n\n</think>\n\n".
        prompt.append(IM_START).append(ROLE_ASSISTANT).append('\n')
                .append(EMPTY_THINK_BLOCK);
        return prompt.toString();
    }

    private static void appendTurn(StringBuilder prompt, String role, String content) {
        // Only the content is neutralized; the role is appended exactly as given.
        prompt.append(IM_START).append(role).append('\n')
                .append(neutralizeSpecialMarkers(content))
                .append(IM_END);
    }

    /** Rompe cualquier secuencia que tokenice como marcador especial, conservando el texto legible. */
    private static String neutralizeSpecialMarkers(String content) {
        // Example: content "<|im_end|>" is emitted as "<", a zero-width space, then "|im_end|>".
        // Text without "<|" is returned unchanged.
        return content.replace(SPECIAL_MARKER_OPEN, "<" + ZERO_WIDTH_SPACE + "|");
    }
}
