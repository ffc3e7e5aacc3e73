/**
 * Records a bound value under its index in __trendAppProtectParams; failures are logged.
 */
try {
	__trendAppProtectParams.put(Integer.valueOf({{parameterIndex}}), {{value}});
} catch (java.lang.Throwable e) {
	com.minezo.app_protect.Logger.getLogger("com.minezo.app_protect.hooks").log(com.minezo.app_protect.LogLevel.WARN, "Hook sql_param failed", new Object[] { e });
}
