import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The settings, read from the settings file: the job, image and destination folders, the command
 * that opens a file in Acrobat (the file's path is added at its end) and the command that ends
 * Acrobat.
 */
public class ServiceConfig {

	public static File job;
	public static File image;
	public static File destination;
	public static String open;
	public static String kill;

	/**
	 * Reads the settings and creates the folders that the program reads and writes.
	 */
	public static void load(File settings) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(settings)) {
			properties.load(in);
		}
		job = new File(properties.getProperty("job"));
		image = new File(properties.getProperty("image"));
		destination = new File(properties.getProperty("destination"));
		open = properties.getProperty("open");
		kill = properties.getProperty("kill");
		for (File folder : new File[] { job, image, destination, new File("Result"), new File("Image"), new File("../Temp") }) {
			folder.mkdirs();
		}
	}
}
