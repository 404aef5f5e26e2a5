#!/usr/bin/env bash
# Builds the plug-in, lays out an Eclipse 4.31 workbench holding it under target/eclipse, and starts
# it; further arguments (such as -debug <options file>) go to Eclipse. --assemble stops before the start.
set -eu
cd "$(dirname "$0")"
root=$PWD e=$PWD/target/eclipse
rm -rf "$e"
mvn -q -B package -DskipTests dependency:copy-dependencies -DincludeScope=provided -DoutputDirectory="$e/plugins"
cd "$e/plugins"

# Re-packs plain jars as one bundle that exports all their packages: repack <out> <name> <version> <jar>...
repack() {
  local out=$1 name=$2 version=$3 d
  d=$(mktemp -d); shift 3
  for j; do unzip -qo "$j" -d "$d"; done
  rm -r "$d/META-INF"
  printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nDynamicImport-Package: *\nExport-Package: %s\n' \
    "$name" "$version" "$(cd "$d" && find . -name '*.class' -printf '%h\n' | sort -u | sed "s|^\./||; s|/|.|g; s/\$/;version=$version/; /^org\.w3c/s/=.*/=1.3.0/" | paste -sd, | sed 's/,/,\n /g')" > "$d.mf"
  jar --create --file "$out" --manifest "$d.mf" -C "$d" .
  rm -rf "$d" "$d.mf"
}
repack org.apache.batik.css-1.17.0.jar org.apache.batik.css 1.17.0 batik-*.jar xmlgraphics-commons-*.jar xml-apis-ext-*.jar
repack commons-jxpath-1.3.jar org.apache.commons.jxpath 1.3.0 commons-jxpath-1.3.jar
for j in *.jar; do unzip -p "$j" META-INF/MANIFEST.MF | grep -q Bundle-SymbolicName || rm "$j"; done

jar=$(echo "$root"/target/com.ibm.orca.updaterPlugin-*.jar) version=${jar##*-}
unzip -q "$jar" -d "com.ibm.orca.updaterPlugin_${version%.jar}"
mkdir -p ../default ../configuration
echo "path=$root/stubs" > ../default/updater.link
bundles=
for b in *; do
  case $b in
    org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) ;;
    org.apache.felix.scr-*) bundles+=",reference:file:$PWD/$b@2:start" ;;
    *) bundles+=",reference:file:$PWD/$b" ;;
  esac
done
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\n' \
  "${bundles#,}" > ../configuration/config.ini
[ "${1-}" = --assemble ] && exit 0

exec java -Dosgi.framework="file:$(echo "$PWD"/org.eclipse.osgi-*.jar)" -jar org.eclipse.equinox.launcher-*.jar \
  -install "$e/" -configuration "$e/configuration" -data "$root/target/workspace" -consoleLog "$@"
