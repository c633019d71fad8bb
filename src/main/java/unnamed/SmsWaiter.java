package unnamed;

public final class SmsWaiter {
    public void start() {}
    public void stop() {}
}
