/*
 * Checks a requested context size against the ceilings given per variant at construction. resolve
 * first checks that the value is a whole number in range, then finds the ceiling for "ligera" or
 * "equilibrada" and returns both values. Any other input throws an EngineException with
 * CONTEXT_INVALID or CONTEXT_TOO_LARGE.
 */
package com.dorbedor.mvp;

/**
 * Decide el contextTokens seguro: el valor pedido solo puede estrechar —nunca
 * ensanchar— el techo medido por variante; fuera de contrato se rechaza, no se
 * clampa ni se adivina.
 */
final class LlamaContextPolicy {

    private final int ligeraMax;
    private final int equilibradaMax;

    /**
     * Ceilings below 1 throw IllegalArgumentException, so every policy has positive ceilings.
     */
    LlamaContextPolicy(int ligeraMax, int equilibradaMax) {
        this.ligeraMax = requireMeasuredMax(ligeraMax);
        this.equilibradaMax = requireMeasuredMax(equilibradaMax);
    }

    Decision resolve(String variant, Object requested) throws LlamaEngine.EngineException {
        if (!(requested instanceof Number)) {
            throw invalid("contextTokens ausente o no numerico");
        }
        double exact = ((Number) requested).doubleValue();
        // 2048.0 passes; 2048.5 fails the floor test; 0 and NaN are rejected; 3e9 exceeds
        // Integer.MAX_VALUE. This check makes the int cast below lossless, and it runs before the
        // variant lookup.
        if (!Double.isFinite(exact) || exact != Math.floor(exact) || exact < 1 || exact > Integer.MAX_VALUE) {
            throw invalid("contextTokens fuera de dominio: " + exact);
        }
        int legalMax = maxSafeFor(variant);
        int value = (int) exact;
        // With ligeraMax=4096, a request of 8192 throws CONTEXT_TOO_LARGE, while 2048 yields
        // Decision(2048, 4096).
        if (value > legalMax) {
            throw new LlamaEngine.EngineException(
                LlamaEngine.ERR_CONTEXT_TOO_LARGE,
                "contextTokens=" + value + " supera el maximo medido " + legalMax
            );
        }
        return new Decision(value, legalMax);
    }

    private int maxSafeFor(String variant) throws LlamaEngine.EngineException {
        if ("ligera".equals(variant)) {
            return ligeraMax;
        }
        if ("equilibrada".equals(variant)) {
            return equilibradaMax;
        }
        throw invalid("variante sin techo medido: " + variant);
    }

    private static int requireMeasuredMax(int max) {
        if (max < 1) {
            throw new IllegalArgumentException("techo medido invalido: " + max);
        }
        return max;
    }

    private static LlamaEngine.EngineException invalid(String detail) {
        return new LlamaEngine.EngineException(LlamaEngine.ERR_CONTEXT_INVALID, detail);
    }

    static final class Decision {
        final int requested;
        final int maxSafe;

        Decision(int requested, int maxSafe) {
            this.requested = requested;
            this.maxSafe = maxSafe;
        }
    }
}
