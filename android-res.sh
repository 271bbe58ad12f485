#!/bin/sh
# android-res.sh BASEDIR BUILD_DIR ANDROID_ALL_JAR
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied the resolved AARs to BUILD_DIR/aar/main and BUILD_DIR/aar/test.
#
#  1. unpacks every AAR; its classes.jar and libs/*.jar go into BUILD_DIR/classes
#     (test AARs: BUILD_DIR/test-classes), where javac and surefire find them;
#  2. rewrites the few aapt2-only constructs in the libraries' res/ that Debian's aapt
#     (Android 10, framework API 29) rejects;
#  3. aapt package: app R.java + R.txt, and BUILD_DIR/resources.ap_ (resources.arsc,
#     compiled XML, PNGs, assets) for Robolectric's binary resources mode;
#  4. one R.java per library package, holding the symbols of that library's R.txt
#     with the app's final ids (as the Android Gradle plugin does);
#  5. writes com/android/tools/test_config.properties for Robolectric.
# Needs: aapt, android-framework-res (Debian), perl, awk; unzip (else the JDK's jar).
set -eu

B=$(cd "$1" && pwd)
T=$2
ANDROID_ALL=$3
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$B/src/main/AndroidManifest.xml
RES=$B/src/main/res
ASSETS=$B/src/main/assets
W=$T/aar-unpacked
GEN=$T/generated-sources/r
APK=$T/resources.ap_
STAMP=$W/.stamp

command -v aapt >/dev/null || { echo "android-res: aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-res: $FW not found: apt-get install -y android-framework-res" >&2; exit 1; }

CFG=$T/test-classes/com/android/tools/test_config.properties
# Outputs all there and nothing changed since the last run (pom, script, app res, AARs)?  Keep them.
if [ -f "$STAMP" ] && [ -f "$APK" ] && [ -f "$CFG" ] && [ -f "$T/classes/.aar-classes" ] &&
   [ -f "$T/test-classes/.aar-classes" ] && [ -d "$GEN" ] &&
   [ -z "$(find "$B/pom.xml" "$0" "$MANIFEST" "$RES" "$T/aar" $( [ -d "$ASSETS" ] && echo "$ASSETS" ) \
          -newer "$STAMP" 2>/dev/null | head -n 1)" ]; then
  echo "android-res: up to date"
  exit 0
fi

JBIN=${JAVA_HOME:+$JAVA_HOME/bin/}   # the pom passes Maven's java.home
unz() { # unz ZIP DIR
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "${JBIN}jar" xf "$1"); fi
}
pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

rm -rf "$W" "$GEN" "$APK"
mkdir -p "$W" "$GEN" "$T/classes" "$T/test-classes"

# ---- 1. unpack AARs, merge their classes into the output directories ----
for scope in main test; do
  if [ $scope = main ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for aar in "$T/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=$W/$scope/$(basename "$aar" .aar)
    unz "$aar" "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unz "$jar" "$dest"; fi
    done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  touch "$dest/.aar-classes"
done

# ---- 2. make the libraries' res/ digestible for Debian's aapt ----
FW_API=$(aapt dump badging "$FW" 2>/dev/null | sed -n "s/^sdkVersion:'\([0-9]*\)'.*/\1/p")
FW_API=${FW_API:-29}
LIBRES=$(find "$W/main" -mindepth 2 -maxdepth 2 -type d -name res | sort)
for r in $LIBRES; do
  # drop resources for API levels above the framework's (29): they name colors/attrs it lacks
  for q in "$r"/*-v[0-9]*; do
    if [ -d "$q" ] && [ "${q##*-v}" -gt "$FW_API" ]; then rm -rf "$q"; fi
  done
done
if [ -n "$LIBRES" ]; then
  # aapt2-only <macro> definitions: collect them; fix-res.pl inlines every @macro/ reference
  find $LIBRES -path '*/values*' -name '*.xml' -exec cat {} + |
    perl -0777 -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">\s*([^<]*?)\s*<\/macro>/g' > "$W/macros.tsv"
  cat > "$W/fix-res.pl" <<'PERL'
BEGIN { local $/ = "\n"; open my $m, '<', $ENV{MACROS} or die; while (<$m>) { chomp; my ($k, $v) = split /\t/, $_, 2; $M{$k} = $v } }
s{\s*<macro name="[^"]+">[^<]*</macro>}{}g;                                 # drop <macro> definitions
s{\@macro/([\w.]+)}{ $M{$1} // die "unknown macro $1 in $ARGV\n" }ge;        # ... inline their uses
s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;                     # <id> shorthand
s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item name="$1" type="dimen">$2</item>}g;  # fraction dimens
s{(<attr\b[^>]*>)}{ my $t = $1; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t }ge;  # re-declared android: attrs
s{"\@id/}{"\@+id/}g unless $ARGV =~ m{/values[^/]*/[^/]+$};                   # forward @id/ references
s{<attr format="string" name="font"/>}{<attr name="font"/>}g;                  # typekit's "font" against androidx.core's
PERL
  find $LIBRES -name '*.xml' -exec env MACROS="$W/macros.tsv" perl -0777 -pi "$W/fix-res.pl" {} +
fi

# Framework attrs newer than API 29 (e.g. android:lStar, API 31, in androidx.core's
# ColorStateListItem): declare them in a small extra "android" package (aapt -x, package id
# 0x01) with their real ids, read from android-all's android.R$attr; aapt then links against both.
aapt dump resources "$FW" | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' |
  LC_ALL=C sort -u > "$W/fw-attrs.txt"
"${JBIN}javap" -constants -cp "$ANDROID_ALL" 'android.R$attr' | sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' |
  LC_ALL=C sort > "$W/all-attrs.txt"
mkdir -p "$W/fwx/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$W/fwx/AndroidManifest.xml"
LC_ALL=C join -v 2 "$W/fw-attrs.txt" "$W/all-attrs.txt" | awk '
  BEGIN { print "<resources>" }
  { printf("  <attr name=\"%s\"%s/>\n  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $1, ($1 == "lStar" ? " format=\"float\"" : ""), $1, $2) }
  END { print "</resources>" }' > "$W/fwx/res/values/attrs.xml"
aapt package -f -x -M "$W/fwx/AndroidManifest.xml" -S "$W/fwx/res" -F "$W/framework-extra.apk" >/dev/null

# ---- 3. aapt: app R.java + R.txt + resources.ap_ ----
set -- package -f -m --auto-add-overlay -I "$FW" -I "$W/framework-extra.apk" \
  -M "$MANIFEST" -J "$GEN" --output-text-symbols "$W" -F "$APK" -S "$RES"
for r in $LIBRES; do
  if [ -n "$(ls -A "$r")" ]; then set -- "$@" -S "$r"; fi
done
if [ -d "$ASSETS" ]; then set -- "$@" -A "$ASSETS"; fi
# (aapt warns "ResourceType W ... entry index(1607) is beyond type entryCount" for the extra
#  framework attrs: expected, filtered out)
aapt "$@" 2> "$W/aapt.log" || { cat "$W/aapt.log" >&2; exit 1; }
grep -v '^ResourceType W' "$W/aapt.log" >&2 || true

# ---- 4. library R classes: each library's R.txt symbols, values from the app's R.txt ----
APP_PKG=$(pkg_of "$MANIFEST")
for d in "$W"/main/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(pkg_of "$d/AndroidManifest.xml")
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] || continue
  out=$GEN/$(echo "$pkg" | tr . /)/R.java
  mkdir -p "$(dirname "$out")"
  sort -s -k2,2 "$d/R.txt" | awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\n\npublic final class R {" }
    FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; kind[$2 " " $3] = $1; next }
    !(($2 " " $3) in val) { missing++; next }
    $2 != type { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
    { print "    public static final " kind[$2 " " $3] " " $3 " = " val[$2 " " $3] ";" }
    END { if (type != "") print "  }"; print "}"
          if (missing) printf("android-res: %s: %d R.txt symbols left out (not in the app: -v30+ or older-version resources)\n", pkg, missing) > "/dev/stderr" }
  ' "$W/R.txt" - > "$out"
done

# ---- 5. Robolectric build-system API (read by RobolectricTestRunner) ----
mkdir -p "$(dirname "$CFG")"
cat > "$CFG" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOF

touch "$STAMP"
echo "android-res: $(ls "$T/aar/main" | wc -l) main AARs, $(ls "$T/aar/test" 2>/dev/null | wc -l) test AARs -> $APK"
