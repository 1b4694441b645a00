// Build-time helper, run by src/build/aapt.sh as a single-file program (java -cp "target/jetifier/*" Jetify.java):
//   Jetify <in.aar> <out.aar>
// Rewrites an AAR built on the old support library (android.support.*) to AndroidX: class references in
// classes.jar and libs/*.jar, layout/res XML and the manifest. Same library (Jetifier) and default
// mapping as the Android Gradle plugin uses for android.enableJetifier=true.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        File in = new File(args[0]), out = new File(args[1]);
        Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false /* reversedMode */, false /* rewritingSupportLib */, true /* useFallbackIfTypeIsMissing */,
                false /* allowAmbiguousPackages */, false /* stripSignatures */, null /* dataBindingVersion */);
        p.transform2(Set.of(new FileMapping(in, out)), true /* copyUnmodifiedLibsAlso */, false);
        if (!out.isFile()) throw new IllegalStateException("jetifier wrote nothing for " + in);
        System.out.println("jetified " + in.getName());
    }
}
