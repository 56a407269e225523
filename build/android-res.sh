#!/usr/bin/env bash
# Android resource + AAR step for a plain-Maven build (no Gradle, no AGP).
# Called by maven-antrun-plugin in generate-sources, after
# maven-dependency-plugin:copy-dependencies has copied the AARs to
#   $BUILD/aar/main  (compile/runtime scope)  and  $BUILD/aar/test (test scope).
# It
#  1. explodes every AAR and unzips its classes.jar (+ libs/*.jar) into
#     $BUILD/classes (main AARs) or $BUILD/test-classes (test AARs), so javac
#     and surefire see them with no class-path tricks;
#  2. copies each library's res/ and rewrites the few aapt2-only constructs
#     that Debian's aapt (v1) rejects;
#  3. pins the ids of the committed R.java files with a generated public.xml
#     (pass 1 compiles unpinned to learn the table's real names and types);
#     aapt v1 only accepts attr or nothing at type 0x01 ("First type is not
#     attr!"), so every other type is pinned away from 0x01 and a committed
#     non-attr type at 0x01 cannot be honoured (reported);
#  4. pass 2: aapt v1 -> $BUILD/aapt/resources.ap_ + the app's R (non-final);
#  5. writes R.java for every library package from its R.txt with the final
#     ids (as AGP does; the committed R classes are compiled instead of
#     generated ones), compares every committed field with the compiled table
#     (R_CHECK=fail makes a difference fatal), and writes Robolectric's
#     com/android/tools/test_config.properties.
# Needs: bash, unzip, sed, awk (mawk is fine), aapt, android-framework-res.
set -euo pipefail

BASEDIR=${1:?basedir}
BUILD=${2:?build dir}
APP_PACKAGE=${APP_PACKAGE:?APP_PACKAGE}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
# committed R classes, as package names, ':'-separated
COMMITTED_R=${COMMITTED_R:-$APP_PACKAGE}
# warn | fail: what to do when a committed id differs from the compiled table
R_CHECK=${R_CHECK:-warn}

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
OUT=$BUILD/aapt
GEN=$BUILD/generated-sources/aapt

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$OUT" "$GEN"
mkdir -p "$OUT/exploded" "$OUT/libres" "$OUT/pin/values" "$OUT/r" "$GEN" "$BUILD/classes" "$BUILD/test-classes"

# ---- 1. explode AARs, classes onto the class path ---------------------------
explode() { # $1 = dir of .aar files, $2 = classes destination
  local f n d j
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d=$OUT/exploded/$n
    mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
    echo "$n" >> "$OUT/exploded.$(basename "$1")"
  done
}
explode "$BUILD/aar/main" "$BUILD/classes"
explode "$BUILD/aar/test" "$BUILD/test-classes"
# a module-info.class in target/classes would switch surefire to the module path
rm -f "$BUILD/classes/module-info.class" "$BUILD/test-classes/module-info.class"

# ---- 2. library resources, fixed up for aapt v1 ----------------------------
RES_ARGS=()
while read -r n; do
  d=$OUT/exploded/$n
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$OUT/libres/$n"
    RES_ARGS+=(-S "$OUT/libres/$n")
  fi
done < <(sort "$OUT/exploded.main" 2>/dev/null || true)

if [ -d "$OUT/libres" ] && [ -n "$(ls -A "$OUT/libres")" ]; then
  # qualifiers above the API of framework-res.apk (29) reference unknown
  # @android: resources (system_neutral1_* ...): drop -v30 and up.
  find "$OUT/libres" -mindepth 2 -maxdepth 2 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)$' -exec rm -rf {} +
  # values: <id name=x/> is aapt2-only; re-declared android: attrs with a
  # format are rejected; bare % dimens must be <item type="dimen">.
  find "$OUT/libres" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
    {} +
  # files: forward references to ids declared later in the same layout.
  find "$OUT/libres" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
fi

# ---- 3. pin the committed ids ------------------------------------------------
ASSET_ARGS=()
[ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS")
APP_RES_ARGS=()
[ -d "$APP_RES" ] && APP_RES_ARGS=(-S "$APP_RES")

IFS=':' read -r -a COMMITTED <<< "$COMMITTED_R"
R_FILES=()
for p in "${COMMITTED[@]}"; do
  f=$BASEDIR/src/main/java/${p//.//}/R.java
  [ -f "$f" ] && R_FILES+=("$f")
done

# R.java -> "class name value" lines; value is decimal, arrays as d1,d2,...
# (handles the committed files and aapt's output: comments, hex or decimal,
# arrays over several lines; mawk-safe, no strtonum)
parse_r() {
  awk '
    function num(s,   i, c, v) {
      gsub(/[ \t]/, "", s)
      if (s !~ /^0[xX]/) return s + 0
      v = 0; s = tolower(substr(s, 3))
      for (i = 1; i <= length(s); i++) { c = index("0123456789abcdef", substr(s, i, 1)) - 1; v = v * 16 + c }
      return v
    }
    {
      line = $0
      if (inc) { if (index(line, "*/")) { line = substr(line, index(line, "*/") + 2); inc = 0 } else next }
      while (match(line, /\/\*/)) {
        pre = substr(line, 1, RSTART - 1); rest = substr(line, RSTART + 2)
        if (index(rest, "*/")) line = pre substr(rest, index(rest, "*/") + 2)
        else { line = pre; inc = 1 }
      }
      sub(/\/\/.*/, "", line)
      if (match(line, /class [A-Za-z_][A-Za-z0-9_]*/)) { cls = substr(line, RSTART + 6, RLENGTH - 6); buf = ""; next }
      buf = buf " " line
      while ((k = index(buf, ";")) > 0) {
        st = substr(buf, 1, k - 1); buf = substr(buf, k + 1)
        if (match(st, /int[ \t]*\[\][ \t]*[A-Za-z0-9_]+/)) {
          n = substr(st, RSTART, RLENGTH); sub(/int[ \t]*\[\][ \t]*/, "", n)
          body = st; sub(/^[^{]*\{/, "", body); sub(/\}.*$/, "", body)
          cnt = split(body, parts, ","); v = ""
          for (i = 1; i <= cnt; i++) { x = parts[i]; gsub(/[ \t]/, "", x); if (x != "") v = v (v == "" ? "" : ",") num(x) }
          print cls, n, (v == "" ? "-" : v)
        } else if (match(st, /int[ \t]+[A-Za-z0-9_]+[ \t]*=/)) {
          n = substr(st, RSTART + 3, RLENGTH - 4); gsub(/[ \t=]/, "", n)
          v = st; sub(/^[^=]*=/, "", v)
          print cls, n, num(v)
        }
      }
    }' "$@"
}

if [ ${#R_FILES[@]} -gt 0 ]; then
  # pass 1, unpinned: the exact type and resource names of the table
  "$AAPT" package -f --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" \
    "${APP_RES_ARGS[@]}" "${RES_ARGS[@]}" -F "$OUT/pass1.ap_"
  "$AAPT" dump resources "$OUT/pass1.ap_" \
    | sed -n -E 's/^ *spec resource 0x[0-9a-f]+ [^:]+:([a-z-]+)\/([^:]+): .*/\1 \2/p' > "$OUT/table.txt"
  parse_r "${R_FILES[@]}" | awk '$1 != "styleable"' | sort -u > "$OUT/committed-ids.txt"
  # public.xml: every committed id, except a non-attr type at 0x01 (aapt v1
  # aborts "First type is not attr!" when anything but attr is type 1);
  # every other type of the table gets a free type id >= 2 so that slot 1
  # stays empty or holds attr.
  awk -v table="$OUT/table.txt" '
    function tohex(v,   s, i, d) { s = ""; for (i = 0; i < 8; i++) { d = v % 16; s = substr("0123456789abcdef", d + 1, 1) s; v = int(v / 16) } return "0x" s }
    function mangle(s) { gsub(/[.:-]/, "_", s); return s }
    BEGIN {
      while ((getline l < table) > 0) {
        split(l, a, " "); real[a[1], mangle(a[2])] = a[2]
        if (!(a[1] in first)) { first[a[1]] = a[2]; types[++nt] = a[1] }
      }
      print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>"
    }
    {
      t = $1; f = $2; id = $3; tid = int(id / 65536) % 256
      if (!(t in first) && t != "id") { printf "android-res.sh: not pinned, type %s not in the table: %s\n", t, f > "/dev/stderr"; next }
      if ((t, f) in real) name = real[t, f]; else if (t == "id") name = f
      else next
      if (tid == 1 && t != "attr") { bad1[t]++; next }
      if ((t in tidOf) && tidOf[t] != tid) { printf "android-res.sh: not pinned, %s/%s has type id %d, others %d\n", t, f, tid, tidOf[t] > "/dev/stderr"; next }
      if (seen[t, name]++) next
      tidOf[t] = tid; used[tid] = 1
      printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, name, tohex(id)
      if (t == "id") ids[name] = 1
      pinned++
    }
    END {
      for (t in bad1) printf "android-res.sh: %d %s ids of type 0x01 NOT pinned: aapt v1 allows only attr at type 0x01\n", bad1[t], t > "/dev/stderr"
      if (("attr" in first) && !("attr" in tidOf) && !used[1]) { tidOf["attr"] = 1; used[1] = 1; printf "  <public type=\"attr\" name=\"%s\" id=\"0x7f010000\"/>\n", first["attr"] }
      next_tid = 2
      for (i = 1; i <= nt; i++) {
        t = types[i]; if (t in tidOf) continue
        while (used[next_tid]) next_tid++
        used[next_tid] = 1; tidOf[t] = next_tid
        printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, first[t], tohex(2130706432 + next_tid * 65536)
      }
      for (n in ids) printf "  <item type=\"id\" name=\"%s\"/>\n", n
      print "</resources>"
      printf "android-res.sh: %d committed ids pinned\n", pinned > "/dev/stderr"
    }' "$OUT/committed-ids.txt" > "$OUT/pin/values/public.xml"
fi

# ---- 4. aapt v1 ---------------------------------------------------------------
# first -S wins: pins, then the app, then libraries
"$AAPT" package -f -m --auto-add-overlay --non-constant-id --custom-package "$APP_PACKAGE" \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  -S "$OUT/pin" "${APP_RES_ARGS[@]}" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -J "$OUT/r" -F "$OUT/resources.ap_"

# ---- 5. R sources, checks, Robolectric config -----------------------------
# The compiled table, from aapt's (complete) app R.
parse_r "$OUT/r/${APP_PACKAGE//.//}/R.java" > "$OUT/table-r.txt"
is_committed() { local c; for c in "${COMMITTED[@]}"; do [ "$c" = "$1" ] && return 0; done; return 1; }

# App R: the committed one if there is one, else aapt's.
if ! is_committed "$APP_PACKAGE"; then
  mkdir -p "$GEN/${APP_PACKAGE//.//}"; cp "$OUT/r/${APP_PACKAGE//.//}/R.java" "$GEN/${APP_PACKAGE//.//}/"
fi
# Library R classes, as AGP makes them: the library's own symbols (its R.txt),
# with the values of the final table. (aapt's --extra-packages would copy the
# whole table into every package: 1.6M lines, +13 s of javac.)
while read -r n; do
  d=$OUT/exploded/$n
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && ! is_committed "$pkg" || continue
  [ -f "$d/R.txt" ] && cat "$d/R.txt" >> "$OUT/rtxt.$pkg"
  touch "$OUT/rtxt.$pkg"
done < <(sort "$OUT/exploded.main" 2>/dev/null || true)
for f in "$OUT"/rtxt.*; do
  [ -e "$f" ] || continue
  pkg=${f##*/rtxt.}
  mkdir -p "$GEN/${pkg//.//}"
  sort -u "$f" | awk -v pkg="$pkg" -v table="$OUT/table-r.txt" '
    BEGIN { while ((getline l < table) > 0) { split(l, a, " "); val[a[1], a[2]] = a[3] } }
    $1 == "int" || $1 == "int[]" {
      t = $2; n = $3
      if (!((t, n) in val)) { missing++; next }
      if (!(t in seen)) { seen[t] = 1; types[++nt] = t }
      v = val[t, n]
      if ($1 == "int[]") line[t] = line[t] sprintf("    public static int[] %s = { %s };\n", n, (v == "-" ? "" : v))
      else line[t] = line[t] sprintf("    public static int %s = %s;\n", n, v)
    }
    END {
      printf "/* Generated by android-res.sh from the library R.txt and the app resource table. */\n"
      printf "package %s;\n\npublic final class R {\n  private R() {}\n", pkg
      for (i = 1; i <= nt; i++) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", types[i], types[i], line[types[i]]
      printf "}\n"
      if (missing) printf "android-res.sh: %s.R: %d R.txt symbols not in the table (dropped -v30+ resources?)\n", pkg, missing > "/dev/stderr"
    }' > "$GEN/${pkg//.//}/R.java"
done

# Every committed id (and styleable array) must match the compiled table.
total_bad=0
for p in "${COMMITTED[@]}"; do
  committed=$BASEDIR/src/main/java/${p//.//}/R.java
  [ -f "$committed" ] || continue
  parse_r "$committed" > "$OUT/check.committed"
  bad=$(awk -v table="$OUT/table-r.txt" '
    BEGIN { while ((getline l < table) > 0) { split(l, a, " "); val[a[1], a[2]] = a[3] } }
    # a committed field with no resource behind it names something the app does not use
    !(($1, $2) in val) { next }
    $1 == "styleable" && $3 ~ /,/ && val[$1, $2] != $3 { print "  differs: " $1 "." $2 > "/dev/stderr"; b++; next }
    val[$1, $2] != $3 { printf "  differs: %s.%s committed %d, table %d\n", $1, $2, $3, val[$1, $2] > "/dev/stderr"; b++ }
    END { print b + 0 }' "$OUT/check.committed")
  echo "android-res.sh: $p.R: $(wc -l < "$OUT/check.committed") committed fields, $bad differ from the compiled table"
  total_bad=$((total_bad + bad))
done
if [ "$total_bad" -gt 0 ] && [ "$R_CHECK" = fail ]; then
  echo "android-res.sh: committed R ids differ from the compiled table (R_CHECK=fail)" >&2; exit 1
fi

CFG=$BUILD/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-res.sh: $(ls "$OUT/exploded" | wc -l) AARs, $(( ${#RES_ARGS[@]} / 2 )) with res, resources.ap_ $(stat -c %s "$OUT/resources.ap_") bytes"
