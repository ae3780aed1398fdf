/*
 * Runs each test class against a stub API server. The server is a separate JVM, launched from its
 * source file with Gson on its classpath. The runner waits for the server's ready line, runs the
 * class's tests, then destroys the process and waits for it to exit. The server's output goes to
 * standard output with a prefix.
 */
package io.crossroad.app;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs the app on Robolectric with httpclient 4.5 left outside the sandbox (android-all's old
 * org.apache.http classes would shadow it). Each test class gets a fresh stub API server
 * (stubs/server), started before its tests and stopped after them.
 */
public class CrossroadTestRunner extends RobolectricTestRunner
{
	public CrossroadTestRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		// Classes under org.apache.http are then loaded by the normal class loader, not
		// instrumented by Robolectric.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}

	@Override
	public void run(RunNotifier notifier)
	{
		// A server that fails to start throws here, before any test of the class runs.
		Process server = startServer();
		try
		{
			super.run(notifier);
		}
		finally
		{
			// Runs in finally, so the server stops even when tests fail.
			server.destroy();
			try
			{
				server.waitFor();
			}
			catch (InterruptedException e) {}
		}
	}

	private static Process startServer()
	{
		try
		{
			// Finds the jar or directory Gson was loaded from, so the stub server can use the same
			// Gson.
			String gson = new File(Gson.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			Process server = new ProcessBuilder("java", "-cp", gson, "stubs/server/StubServer.java",
					"target/server/server.p12", "crossroad").redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			String line;
			// Lines before the ready marker are echoed. A null line means the process ended or
			// closed its output before it was ready.
			while ((line = out.readLine()) != null && !line.contains("stub server ready"))
				System.out.println("[server] " + line);
			if (line == null)
				throw new IllegalStateException("stub server did not start");
			// Keeps draining the server's output after startup, so a full pipe cannot block the
			// server. Being a daemon, it does not keep the JVM alive.
			Thread echo = new Thread(() -> {
				try
				{
					for (String l; (l = out.readLine()) != null; )
						System.out.println("[server] " + l);
				}
				catch (Exception e) {}
			});
			echo.setDaemon(true);
			echo.start();
			return server;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
