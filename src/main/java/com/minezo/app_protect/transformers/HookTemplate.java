package com.minezo.app_protect.transformers;

import com.minezo.app_protect.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds hook source code from text resources. The named template is interpolated with variables,
 * and an optional after fragment is appended to it. The result is then put into the shared hook
 * layout template as the hook variable. Both templates are read once, when the object is
 * constructed.
 */
public class HookTemplate {
	/**
	 * Template names map to resources, e.g. "hook" becomes
	 * com/minezo/app_protect/hook_templates/hook.java.
	 */
	private static final String TEMPLATES_ROOT = "com/minezo/app_protect/hook_templates/";
	private static final String LAYOUT_TEMPLATE = "hook";

	private String name;
	private String template;
	private String layoutTemplate;

	/**
	 * Variables set with addVar. They override values with the same name passed to render, because
	 * putAll is applied after the caller's entries.
	 */
	private Map<String, String> defaultVars = new HashMap<>();

	public HookTemplate(final String name) throws IOException {
		this.name = name;
		this.template = this.read(name);
		this.layoutTemplate = this.read(LAYOUT_TEMPLATE);
	}

	public void addVar(final String name, final String value) {
		this.defaultVars.put(name, value);
	}

	public String render() {
		return this.render(null);
	}

	public String render(Map<String, String> vars) {
		if (vars == null) {
			vars = new HashMap<>();
		}

		// putAll writes into the caller's own map, so a map passed in also gains the default
		// variables and, below, a hook entry.
		vars.putAll(this.defaultVars);

		StringBuilder code = new StringBuilder();
		code.append(this.interpolate(template, vars));

		if (vars.containsKey("after")) {
			code.append(vars.get("after"));
		}

		// Example: with template "a({{x}});", x=1 and after "b();", hook becomes "a(1);b();" and
		// then replaces {{hook}} in the layout.
		vars.put("hook", code.toString());

		return this.interpolate(layoutTemplate, vars);
	}

	/**
	 * Loads the resource through the system class loader and always closes the stream it opened,
	 * including when Util.toString throws.
	 */
	private String read(final String name) throws IOException {
		InputStream input = null;
		try {
			input = ClassLoader.getSystemClassLoader().getResourceAsStream(
				TEMPLATES_ROOT + name + ".java"
			);

			return Util.toString(input);
		} finally {
			if (input != null) {
				input.close();
			}
		}
	}

	private String interpolate(final String in, final Map<String, String> vars) {
		String out = in;

		// Each key replaces every {{key}} in the text. HashMap iteration order is unspecified, so
		// a value that itself contains a placeholder may or may not be expanded.
		for (Map.Entry<String, String> e : vars.entrySet()) {
			out = out.replace("{{" + e.getKey() + "}}", e.getValue());
		}

		return out;
	}
}
