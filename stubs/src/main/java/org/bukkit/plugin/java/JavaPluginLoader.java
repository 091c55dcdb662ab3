// Stand-in (stubs/) for the Bukkit/Paper API: only the members that TorvaVex calls; not the real API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** Loads a plug-in as a server does: its own class loader, its plugin.yml, its main class. */
public final class JavaPluginLoader {

    private JavaPluginLoader() {}

    /**
     * @param file          the plug-in's jar (or a folder of its classes and resources)
     * @param pluginsFolder the folder that holds the plug-in's data folder
     */
    public static JavaPlugin loadPlugin(Server server, File file, File pluginsFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()},
                JavaPluginLoader.class.getClassLoader());
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(loader.findResource("plugin.yml").openStream(),
                StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain())
                .getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()));
        return plugin;
    }
}
