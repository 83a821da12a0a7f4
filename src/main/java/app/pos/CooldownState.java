/*
 * Keeps one key with an expiry time and a retry time. isValidFor accepts a candidate only after
 * completion, only before expiry, and only for a non-empty equal key.
 */
package app.pos;

// 以 key 标记的冷却状态：startCooldown 记录 60 秒后的过期时刻与 1.5 秒后的重试时刻。
public final class CooldownState {
    public String key;
    public long expiresAt;
    public long retryAt;
    public final boolean isValidFor(String candidate, boolean completed, long now) {
        return completed && !key.isEmpty() && key.equals(candidate) && now < expiresAt;
    }
    public final void startCooldown(long now) { expiresAt = now + 60_000L; retryAt = now + 1_500L; }
}
