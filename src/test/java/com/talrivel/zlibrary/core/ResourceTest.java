package com.talrivel.zlibrary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrevex.njsw.app.AndroidAssetsFile;
import com.talrivel.zlibrary.core.filesystem.ZLFile;
import com.talrivel.zlibrary.core.resources.ZLResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Application's onCreate made the Android library, which resolves relative paths to assets. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTest {
	@Test
	public void relativePathIsAnAssetAndTextsComeFromIt() {
		final ZLFile file = ZLFile.createFileByPath("resources/zh.xml");
		assertTrue(file instanceof AndroidAssetsFile);
		assertTrue(file.exists() && !file.isDirectory());
		assertEquals("resources", file.getParent().getPath());

		final ZLResource dialog = ZLResource.resource("dialog");
		assertEquals("确定", dialog.getResource("button").getResource("ok").getValue());
		assertEquals("正在打开图书，请稍候……", dialog.getResource("waitMessage").getResource("loadingBook").getValue());
		assertEquals("???", dialog.getResource("noSuchKey").getResource("ok").getValue());
	}
}
