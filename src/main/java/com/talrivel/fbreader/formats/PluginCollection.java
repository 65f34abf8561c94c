package com.talrivel.fbreader.formats;

import com.talrivel.fbreader.formats.epub.EpubPlugin;
import com.talrivel.fbreader.formats.txt.TxtPlugin;
import com.talrivel.fbreader.formats.umd.UmdPlugin;
import com.talrivel.zlibrary.core.filesystem.ZLFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The format plugins the reader knows; getPlugin picks the first one that accepts a file.
 */
public class PluginCollection {
	private static PluginCollection ourInstance;

	private final List<FormatPlugin> myPlugins = new ArrayList<FormatPlugin>();

	public static PluginCollection Instance() {
		if (ourInstance == null) {
			ourInstance = new PluginCollection();
			ourInstance.myPlugins.add(new EpubPlugin());
			ourInstance.myPlugins.add(new TxtPlugin());
			ourInstance.myPlugins.add(new UmdPlugin());
		}
		return ourInstance;
	}

	private PluginCollection() {
	}

	/** The plugin for the file, or null when no plugin accepts it. */
	public FormatPlugin getPlugin(ZLFile file) {
		for (FormatPlugin plugin : myPlugins) {
			if (plugin.acceptsFile(file)) {
				return plugin;
			}
		}
		return null;
	}
}
