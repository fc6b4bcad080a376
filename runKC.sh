#!/bin/sh
# Starts the tool from the jar that "mvn package" builds. The working directory stays where the
# user is, so relative filenames work, and every argument is handed on unchanged.
exec java -cp "$(dirname "$0")/target/kc.jar" com.misario.kc.KC "$@"
