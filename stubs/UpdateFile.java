/*
 * Part of the publisher stand-in: writes an update file as the publisher's server holds it, a
 * java.util.Properties serialized with ObjectOutputStream, then deflate-compressed.
 * Usage: java stubs/UpdateFile.java <file.properties> <update.bin>
 */
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes update.bin from a properties file.
 */
public final class UpdateFile {

    private UpdateFile() {
    }

    /**
     * Reads the properties file and writes the update file.
     *
     * @param args the properties file and the update file
     * @throws IOException when either file fails
     */
    public static void main(String[] args) throws IOException {
        final Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(args[0]))) {
            props.load(in);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new DeflaterOutputStream(Files.newOutputStream(Path.of(args[1]))))) {
            out.writeObject(props);
        }
    }
}
