// Stand-in for Maven's ArtifactVersion (the type of a mod's version): only its text is used here.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
    @Override
    String toString();
}
