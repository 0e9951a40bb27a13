#!/usr/bin/env bash
# tools/android-prepare.sh BASEDIR TARGETDIR
#
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin:build-classpath has
# written the resolved AAR files to TARGET/aar/main.list (compile+runtime scope) and
# TARGET/aar/test.list (test-only scope). It
#   1. unpacks each AAR to TARGET/aar/{main,test}/<group-tail>.<artifact>-<version>/
#   2. unzips classes.jar (+ libs/*.jar) of main AARs into TARGET/classes, of test AARs into
#      TARGET/test-classes (the compilers and surefire already have these on the class path)
#   3. patches AAR res/ for aapt v1 (aapt2-only syntax, attributes newer than API 29)
#   4. compiles src/main/res + all AAR res with aapt against framework-res.apk (API 29) into
#      TARGET/resources.ap_, and writes R.java for the AAR packages (not com.elrinix.*: those are
#      committed) into TARGET/generated-sources/aapt
#   5. writes Robolectric's com/android/tools/test_config.properties into TARGET/test-classes
# The committed R.java files keep their numeric ids: values/public.xml and ids.xml are generated into
# TARGET/generated-res from them, for each resource that src/main/res or an AAR defines.
# Needs: bash, perl, the JDK (jar, java: ArscRetype.java runs from source), Debian packages aapt and android-framework-res.
set -euo pipefail
BASE=$(cd "$1" && pwd); TARGET=$2
AAR=$TARGET/aar
GEN=$TARGET/generated-sources/aapt
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=com.elrinix.proxy.app
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$AAR" "$GEN"

for tool in aapt jar perl; do
  command -v "$tool" >/dev/null || { echo "android-prepare: '$tool' not found (apt-get install aapt android-framework-res; a JDK)" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-prepare: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }

# public attributes of the framework aapt links against (API 29)
FW_ATTRS=$AAR/framework-attrs.txt
if [ ! -s "$FW_ATTRS" ] || [ "$FRAMEWORK" -nt "$FW_ATTRS" ]; then
  aapt dump resources "$FRAMEWORK" | grep -oE 'spec resource 0x0101[0-9a-f]{4} android:attr/[A-Za-z_0-9]+' \
    | sed 's/.*android:attr\///' | sort -u > "$FW_ATTRS"
fi

# Make an AAR's res/ acceptable to aapt v1 linking against API 29.
patch_res() {
  local res=$1 d
  [ -d "$res" ] || return 0
  # resources qualified for API 30+ cannot link against the API 29 framework (system_* colors, lStar, ...)
  for d in "$res"/*-v*; do
    [ -d "$d" ] || continue
    if [[ $(basename "$d") =~ -v([0-9]+)(-|$) ]] && (( BASH_REMATCH[1] >= 30 )); then rm -rf "$d"; fi
  done
  # aapt2-only syntax and framework attributes newer than API 29
  local values; values=$(find "$res" -path '*/values*' -name '*.xml')
  [ -n "$values" ] && FW_ATTRS="$FW_ATTRS" perl -0777 -i -pe '
    BEGIN { local $/ = "\n"; open(my $f, "<", $ENV{FW_ATTRS}) or die; %fw = map { chomp; ($_ => 1) } <$f>; }
    s{<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g; # fraction dimens
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;             # <id name=x/> -> <item type="id">
    s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
    s{(<attr\b[^>]*?)\s+format="[^"]*"([^>]*\bname="android:)}{$1$2}g;       # no format on android: attrs
    s{(<attr\b[^>]*\bname="android:[^"]+")\s+format="[^"]*"}{$1}g;
    s{<attr\s+name="android:([A-Za-z_0-9]+)"\s*/>}{ $fw{$1} ? $& : "<!-- aapt1: android:$1 dropped -->" }ge;
  ' $values < /dev/null
  # aapt1 rejects forward references to ids that a later element of the same file creates: use @+id/
  local xmls; xmls=$(find "$res" -name '*.xml' ! -path '*/values*' -exec grep -l '"@id/' {} + || true)
  [ -n "$xmls" ] && perl -i -pe 's{"\@id/}{"\@+id/}g' $xmls < /dev/null
  # aapt2 <macro>: inline @macro/x everywhere, then delete the definitions
  if grep -rqs '<macro ' "$res"; then
    perl -0777 -e '
      my %m; for my $f (@ARGV) { local $/; open(my $h, "<", $f) or die; my $t = <$h>;
        while ($t =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}gs) { $m{$1} = $2; } }
      for (1..5) { for my $k (keys %m) { $m{$k} =~ s{\@macro/([A-Za-z_0-9.]+)}{exists $m{$1} ? $m{$1} : $&}ge; } }
      for my $f (@ARGV) { local $/; open(my $h, "<", $f) or die; my $t = <$h>; close $h; my $o = $t;
        $t =~ s{\s*<macro\s+name="[^"]+"\s*>.*?</macro>}{}gs;
        $t =~ s{\@macro/([A-Za-z_0-9.]+)}{exists $m{$1} ? $m{$1} : $&}ge;
        if ($t ne $o) { open($h, ">", $f) or die; print $h $t; close $h; } }
    ' $(grep -rls -e '<macro ' -e '@macro/' "$res") < /dev/null
  fi
}

unpack_list() { # $1 = list file, $2 = scope dir, $3 = classes dir
  local list=$1 dest=$AAR/$2 classes=$3 f name d j
  mkdir -p "$dest"
  : > "$dest.order"
  [ -s "$list" ] || return 0
  { tr ':' '\n' < "$list"; echo; } | sed '/^$/d' | while read -r f; do
    name=$(basename "$(dirname "$(dirname "$(dirname "$f")")")").$(basename "$f" .aar)
    d=$dest/$name
    echo "$name" >> "$dest.order"
    if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      (cd "$d" && jar xf "$f")
      patch_res "$d/res"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] || continue
        (cd "$classes" && jar xf "$j" && rm -f META-INF/MANIFEST.MF)
      done
      touch "$d/.done"
    fi
  done
}
unpack_list "$AAR/main.list" main "$TARGET/classes"
unpack_list "$AAR/test.list" test "$TARGET/test-classes"

# ---- Robolectric binary resources
APK=$TARGET/resources.ap_
ASSETS=$BASE/src/main/assets
mkdir -p "$TARGET/aapt-empty-assets"; [ -d "$ASSETS" ] || ASSETS=$TARGET/aapt-empty-assets
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$APK
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_custom_package=$APP_PACKAGE
EOF

# nothing to do when no input of aapt changed since the last run
STAMP=$TARGET/aapt.stamp
FP=$(find "$MANIFEST" "$APP_RES" "$ASSETS" "$BASE/tools" "$AAR/main.order" "$BASE/src/main/java" -type f \
  \( -path "$BASE/src/main/java/*" -name R.java -o ! -path "$BASE/src/main/java/*" \) -printf '%p %T@ %s\n' | sort | md5sum)
if [ -f "$APK" ] && [ -d "$GEN" ] && [ "$FP" = "$(cat "$STAMP" 2>/dev/null)" ]; then
  echo "android-prepare: resources up to date"; exit 0
fi
rm -f "$STAMP"

# ---- aapt: app res first (highest priority), then AAR res in Maven's dependency order
S_ARGS=(-S "$APP_RES")
PKGS=()
declare -A RTXT   # package -> the AARs' R.txt files: the symbols that package's classes were compiled against
while read -r name; do
  d=$AAR/main/$name
  [ -d "$d/res" ] && S_ARGS+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [[ $p != com.elrinix.* ]] && [[ " ${PKGS[*]} " != *" $p "* ]] && PKGS+=("$p")
  [ -n "$p" ] && [ -f "$d/R.txt" ] && RTXT[$p]+=" $d/R.txt"
done < "$AAR/main.order"

# ---- public.xml + ids.xml from the committed R.java files (attr pinned at 0x7f01, swapped back to 0x7f04 below)
PUB=$TARGET/generated-res
rm -rf "$PUB"; mkdir -p "$PUB/values"
RES_DIRS=$(printf '%s\n' "${S_ARGS[@]}" | grep -v '^-S$')
RES_DIRS="$RES_DIRS" perl - "$PUB/values" $(find "$BASE/src/main/java" -name R.java) <<'PERL'
use strict; use warnings;
my $out = shift @ARGV;
my (%def, %pin, %name_of);
for my $dir (split /\n/, $ENV{RES_DIRS}) {
  for my $f (glob("$dir/*/*")) {
    my ($sub, $file) = $f =~ m{/([^/]+)/([^/]+)$} or next;
    (my $type = $sub) =~ s/-.*//;
    if ($type ne 'values') { (my $n = $file) =~ s/\..*//; $def{"$type/$n"} = $n; next; }
    open(my $h, '<', $f) or next; local $/; my $t = <$h>;
    $t =~ s/<!--.*?-->//gs;
    while ($t =~ m{<(\w[\w-]*)\b([^>]*?)\bname="([^"]+)"([^>]*)>}g) {
      my ($tag, $attrs, $n) = ($1, "$2 $4", $3);
      next if $n =~ /^android:/;
      my $ty = $tag eq 'item' && $attrs =~ /type="(\w+)"/ ? $1 : $tag;
      $ty = 'array' if $ty =~ /-array$/;
      next if $tag eq 'enum' || $tag eq 'flag' || $tag eq 'declare-styleable';
      (my $rn = $n) =~ s/\./_/g;
      $def{"$ty/$rn"} = $n;
    }
  }
}
for my $r (@ARGV) {
  open(my $h, '<', $r) or die; my $type = '';
  while (<$h>) {
    $type = $1 if /static final class (\w+)/;
    next unless /public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/;
    my ($n, $v) = ($1, $2); $v = hex($v) if $v =~ /^0x/;
    next if $type eq 'styleable';
    my $t = ($v >> 16) & 0xff; $v = ($v & 0xff00ffff) | (($t == 1 ? 4 : $t == 4 ? 1 : $t) << 16);
    die "R conflict: $type/$n\n" if exists $pin{"$type/$n"} && $pin{"$type/$n"} != $v;
    die "R conflict: $type/$n and $name_of{$v}\n" if exists $name_of{$v} && $name_of{$v} ne "$type/$n";
    $pin{"$type/$n"} = $v; $name_of{$v} = "$type/$n";
  }
}
my (@pub, @ids, @missing);
for my $k (sort { $pin{$a} <=> $pin{$b} } keys %pin) {
  my ($type, $n) = split m{/}, $k;
  if ($type eq 'id') { push @ids, "  <item type=\"id\" name=\"$n\"/>\n"; }
  elsif (!$def{$k}) { push @missing, $k; next; }
  my $rn = $def{$k} // $n;   # a style's R name loses its dots: use the defined spelling
  push @pub, sprintf("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $type, $rn, $pin{$k});
}
open(my $p, '>', "$out/public.xml") or die; print $p "<resources>\n", @pub, "</resources>\n"; close $p;
open(my $i, '>', "$out/ids.xml") or die; print $i "<resources>\n", @ids, "</resources>\n"; close $i;
open(my $m, ">", "$out/../../generated-res-missing.txt") or die; print $m map { "$_\n" } @missing; close $m;
printf STDERR "android-prepare: %d pinned resources; %d named in R.java but defined nowhere (listed in %s)\n",
  scalar(@pub), scalar(@missing), "$out/../../generated-res-missing.txt";
PERL
S_ARGS+=(-S "$PUB")

rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA=$(IFS=:; echo "${PKGS[*]:1}")
set -x
aapt package -f --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$MANIFEST" "${S_ARGS[@]}" -A "$ASSETS" \
  -I "$FRAMEWORK" -F "$APK" \
  -m -J "$GEN" --custom-package "${PKGS[0]}" ${EXTRA:+--extra-packages "$EXTRA"}
{ set +x; } 2>/dev/null

# aapt v1 aborts ("First type is not attr!") unless attr is type 0x01, but the committed R.java files have
# attr at 0x7f04xxxx (aapt2's type order). So public.xml pins attrs at 0x7f01xxxx and we swap types 0x01 and
# 0x04 afterwards, in the apk (resources.arsc + compiled XML) and in the generated R.java files.
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
"$JAVA" "$BASE/tools/ArscRetype.java" "$APK" "$APK" 1 4
find "$GEN" -name R.java -exec perl -i -pe 's{\b0x7f0([14])([0-9a-fA-F]{4})\b}{"0x7f0" . ($1 eq "1" ? "4" : "1") . $2}ge' {} +

# core's code reads R.styleable.ColorStateListItem_android_lStar (API 31 attr dropped above):
# alias it to the app-namespace lStar index so the field exists
for r in $(grep -rl 'ColorStateListItem_lStar' "$GEN"); do
  grep -q 'ColorStateListItem_android_lStar' "$r" ||
    perl -i -pe 's{^(\s*)public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);}{$&\n$1public static int ColorStateListItem_android_lStar = $2;}' "$r"
done

# aapt writes the whole table into each package's R: keep only the symbols of that package's R.txt
for p in "${PKGS[@]}"; do
  r=$GEN/${p//.//}/R.java
  [ -f "$r" ] || continue
  if [ -z "${RTXT[$p]:-}" ]; then rm -f "$r"; continue; fi
  perl -i -e '
    my %keep; for my $f (split " ", shift) { open(my $h, "<", $f) or die; while (<$h>) { $keep{"$1 $2"} = 1 if /^int(?:\[\])? (\w+) (\w+) /; } }
    my ($type, $skip, $doc) = ("", 0, 0);
    while (<>) {
      if ($doc || m{^\s*/\*}) { $doc = !m{\*/}; next; }
      if (/static final class (\w+)/) { $type = $1; }
      if (/^\s*public static (?:final )?int(\[\])? (\w+)\s*=/) { $skip = !$keep{"$type $2"}; print unless $skip; $skip = 0 unless $1 && !/;\s*$/; next; }
      if ($skip) { $skip = 0 if /;\s*$/; next; }
      print;
    }' "${RTXT[$p]}" "$r"
done
echo "$FP" > "$STAMP"
echo "android-prepare: $(wc -l < "$AAR/main.order") main AARs, $(wc -l < "$AAR/test.order") test AARs, ${#PKGS[@]} R packages -> $APK"
