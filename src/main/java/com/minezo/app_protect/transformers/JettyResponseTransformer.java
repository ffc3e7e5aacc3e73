/*
 * Applies the shared servlet-response instrumentation from AbstractServletResponseTransformer to
 * Jetty's Response class.
 */
package com.minezo.app_protect.transformers;

public class JettyResponseTransformer extends AbstractServletResponseTransformer {
	private static final String CLASS = "org.eclipse.jetty.server.Response";

	public JettyResponseTransformer() {
		super(CLASS);
	}
}
