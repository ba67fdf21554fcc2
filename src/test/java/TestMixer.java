import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound device for a JVM without one (registered in META-INF/services), so MicroEmulator's
 * WAV player gets a Clip rather than failing. Nothing is heard; each Clip's flag in CLIPS tells
 * whether it plays: started or looped, and not stopped or closed since.
 */
public class TestMixer extends MixerProvider {
    /**
     * Copy-on-write, as the player adds clips on its own threads while the test counts them.
     */
    public static final List<boolean[]> CLIPS = new CopyOnWriteArrayList<>();
    /**
     * Anonymous subclass, since the Mixer.Info constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("test", "", "", "") { };

    public static long playing() {
        return CLIPS.stream().filter(c -> c[0]).count();
    }

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        return proxy(Mixer.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getMixerInfo": return INFO;
                case "isLineSupported": return true;
                // -1 is AudioSystem.NOT_SPECIFIED: no line limit.
                case "getMaxLines": return -1;
                // Only getLine falls through, and each call makes a new Clip with its own flag.
                case "getLine": break;
                default: return null;
            }
            boolean[] playing = new boolean[1];
            CLIPS.add(playing);
            return proxy(Clip.class, (q, n, b) -> {
                String name = n.getName();
                if (name.matches("start|loop|stop|close")) {
                    playing[0] = name.matches("start|loop");
                }
                // Boolean methods need a non-null result, since a null would fail unboxing.
                return n.getReturnType() == boolean.class ? false : null;
            });
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler h) {
        return (T) Proxy.newProxyInstance(TestMixer.class.getClassLoader(), new Class<?>[] {type}, h);
    }
}
