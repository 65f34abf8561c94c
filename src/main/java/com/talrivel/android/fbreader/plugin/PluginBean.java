/*
 * Holds one plugin's display label and package name, as filled in by PlugInUtil; both fields stay
 * null until their setters are called.
 */
package com.talrivel.android.fbreader.plugin;

/**
 * 
 *插件实体类
 *
 */
public class PluginBean {

	private String label;     //标识
	private String  pakageName; //包名
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getPakageName() {
		return pakageName;
	}
	public void setPakageName(String pakageName) {
		this.pakageName = pakageName;
	}
	
	
	
}
