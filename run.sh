#!/bin/bash
# Builds (if needed), writes target/config/config.ini and starts the Eclipse IDE workbench with the TFTP plug-in.
# Usage: [JAVA=/path/to/java] [WS=workspace-dir] ./run.sh [more eclipse/OSGi args, e.g. -clearPersistedState]
set -e
cd "$(dirname "$0")"; T=$PWD/target; P=$T/plugins
[ -d "$P" ] || mvn -B -q package -DskipTests
# batik-css & xml-apis-ext on Maven Central are plain jars; org.eclipse.e4.ui.css.core needs
# Require-Bundle: org.apache.batik.css and Import-Package: org.w3c.css.sac;version=1.3.0 -> wrap them as one bundle
if [ ! -f "$T/org.apache.batik.css.jar" ]; then
  W=$(mktemp -d)
  (cd "$W" && for j in batik-css batik-util batik-i18n batik-constants xml-apis-ext; do unzip -qo "$P"/$j-[0-9]*.jar -x 'META-INF/*'; done
   printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.17.0\nDynamicImport-Package: *\n' > "$W.mf"
   find org -name '*.class' -printf '%h\n' | sort -u | tr / . | sed 's/^org\.w3c\.css\.sac.*/&;version="1.3.0"/' |
     { read -r p; echo "Export-Package: $p"; sed 's/^/ ,/'; } >> "$W.mf"
   jar --create --file "$T/org.apache.batik.css.jar" --manifest "$W.mf" .)
  rm -rf "$W" "$W.mf"
fi
B=
for j in "$P"/*.jar "$T"/org.apache.batik.css.jar "$T"/org.obvelin.tftp-*.jar; do
  unzip -p "$j" META-INF/MANIFEST.MF | grep -q '^Bundle-SymbolicName' || continue    # skip plain jars
  case ${j##*/} in
    org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-*) continue ;;               # framework, launcher
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) s=@2:start ;;
    org.eclipse.core.runtime-*) s=@start ;;
    *) s= ;;
  esac
  B="$B${B:+,}reference:file:$j$s"
done
mkdir -p "$T/config"
printf 'osgi.framework=file:%s\nosgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\nosgi.clean=true\n' "$(ls "$P"/org.eclipse.osgi-[0-9]*.jar)" "$B" > "$T/config/config.ini"
exec "${JAVA:-java}" -jar "$P"/org.eclipse.equinox.launcher-*.jar -configuration "$T/config" -data "${WS:-$T/ws}" \
  -application org.eclipse.ui.ide.workbench -consoleLog "$@"
