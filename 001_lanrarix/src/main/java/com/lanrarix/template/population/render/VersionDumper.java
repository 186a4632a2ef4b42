/*
 * Builds the multi-line text that a dumpVersions field shows. A web service sets its name and
 * version once through the static setter. getVersionDump then reads that shared state together
 * with the engine package version, the converter pool's office details and the Java version, and
 * ends with the time string the caller passes in.
 */
package com.lanrarix.template.population.render;

import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.util.EngineDetails;

/**
 * The text a dumpVersions field writes: the versions of the parts doing the
 * render and the time of the render.
 */
public class VersionDumper
{
    private static String webServiceName;
    private static String webServiceVersion;

    /**
     * @param name the web service's name and version as shown
     * @param version the web service's version
     * @param beta whether the version is a pre-release
     */
    public static void setWebServiceVersion(String name, String version, boolean beta)
    {
        webServiceName = name;
        // Example: version "2.1" with beta true is stored as "2.1 (beta)".
        webServiceVersion = beta ? version + " (beta)" : version;
    }

    public static String getVersionDump(String nowUtc)
    {
        StringBuilder sb = new StringBuilder();
        // The package's implementation version is null when it is unknown, and "development" is
        // then printed in its place.
        String engine = VersionDumper.class.getPackage() == null ? null
                : VersionDumper.class.getPackage().getImplementationVersion();
        sb.append("Engine: ").append(engine == null ? "development" : engine).append('\n');
        if (webServiceName != null)
        {
            sb.append("Web service: ").append(webServiceName).append(" [").append(webServiceVersion).append("]\n");
        }
        EngineDetails details = ConverterPool.getConverterEngineDetails();
        // The Office line is left out when the pool gives no details or no engine version.
        if (details != null && details.getEngineVersion() != null)
        {
            sb.append("Office: ").append(details.getEngineVersion()).append('\n');
        }
        sb.append("Java: ").append(System.getProperty("java.version")).append('\n');
        sb.append("Time: ").append(nowUtc);
        return sb.toString();
    }
}
