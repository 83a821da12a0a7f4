/*
 * Unchecked error that ReceiptBuilder throws when receipt text breaks a template limit.
 */
package app.pos;

public final class TemplateException extends IllegalArgumentException {
    public TemplateException(String message) { super(message); }
}
