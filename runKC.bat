@echo off
rem Starts the tool from the jar that "mvn package" builds. The working directory stays where the
rem user is, so relative filenames work, and every argument is handed on unchanged.
java -cp "%~dp0target\kc.jar" com.misario.kc.KC %*
