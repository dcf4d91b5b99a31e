/*
 * Part of the cloud stand-in (see CloudServer): the device screens' resource packages.
 *   GET /v1/app/config/<modelId>/<appId>   the resource package of a model (DeviceResourceLoader.getDeviceZip),
 *                                          a zip named <folder>_<version>.zip, served once servePackage made it
 */
package stub.cloud;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ControlRoutes {

    private ControlRoutes() {
    }

    /** Serves the files of a package folder, zipped as folder_version.zip, as the package of a model. */
    public static void servePackage(CloudServer cloud, String modelId, String folder, String version, File source)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : source.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        CloudServer.FileAnswer answer = new CloudServer.FileAnswer(folder + "_" + version + ".zip", bytes.toByteArray());
        cloud.route("GET", "/v1/app/config/" + modelId + "/*", true, call -> answer);
    }
}
