package com.lanrarix.webserver.server.templates.store;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A storage stand-in of src/test/hosts (npm s3rver, azurite) run on 127.0.0.1 for a test class.
 */
final class StandInHost implements AutoCloseable
{
	private final Process process;

	/**
	 * Starts the package's program with the given arguments ("{dir}" becomes a new data folder) and
	 * waits until it listens on the port.
	 */
	StandInHost(String program, int port, Map<String, String> env, String... args) throws Exception
	{
		File bin = new File("src/test/hosts/node_modules/.bin", program);
		if (!bin.exists())
		{
			throw new IllegalStateException(bin + " missing: the build installs it with npm (mvn -B verify)");
		}
		String dir = Files.createTempDirectory(Files.createDirectories(Path.of("target")), program).toString();
		List<String> cmd = new ArrayList<>(List.of(bin.getAbsolutePath()));
		Arrays.stream(args).map(a -> a.replace("{dir}", dir)).forEach(cmd::add);
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File(dir + ".log"));
		pb.environment().putAll(env);
		process = pb.start();
		// Polls every 200 ms for up to 30 seconds, and each connect attempt waits at most 500 ms.
		for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200))
		{
			try (Socket s = new Socket())
			{
				s.connect(new InetSocketAddress("127.0.0.1", port), 500);
				return;
			}
			catch (IOException e)
			{
				// Gives up early once the process has exited, and closes it first so that no
				// emulator outlives a failed start.
				if (!process.isAlive() || System.currentTimeMillis() > end)
				{
					close();
					throw new IllegalStateException(program + " did not start, see " + dir + ".log");
				}
			}
		}
	}

	@Override
	public void close()
	{
		// Descendants are destroyed before the process itself, since once it ends they could no
		// longer be found as its descendants.
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
	}
}
