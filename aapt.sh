#!/usr/bin/env bash
# Packages src/main/res and the manifest with Debian's aapt into target/resources.ap_, each
# resource under the id that R.java gives it. Run by Maven at generate-resources, with the build
# folder as its argument.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
target=${1:-$base/target}
out="$target/aapt"
framework=/usr/share/android-framework-res/framework-res.apk
manifest="$base/src/main/AndroidManifest.xml"
rjava="$base/src/main/java/com/dornefen/audiofield/R.java"

rm -rf "$out"
mkdir -p "$out/gen"
cp -r "$base/src/main/res" "$out/res"

# "type name id" for every entry of R.java; styles are named with dots in resources
awk '/static final class/ { type = $5; next }
     /static final int/ { split($5, kv, /[=;]/); name = kv[1];
                          if (type == "style") gsub(/_/, ".", name); print type, name, kv[2] }' \
    "$rjava" > "$out/pinned.txt"

# Ids are declared up front: aapt reads <public> before it collects the layouts' @+id
{
    echo '<resources>'
    awk '$1 == "id" { printf "    <item type=\"id\" name=\"%s\"/>\n", $2 }' "$out/pinned.txt"
    echo '</resources>'
} > "$out/res/values/ids_pinned.xml"

# First pass: what exists
aapt package -f -M "$manifest" -S "$out/res" -I "$framework" -J "$out/gen"
awk '/static final class/ { type = $5; next }
     /static final int/ { split($5, kv, /[=;]/); name = kv[1];
                          if (type == "style") gsub(/_/, ".", name); print type, name }' \
    "$(find "$out/gen" -name R.java)" > "$out/existing.txt"

# Second pass: pin what exists to R.java's ids
{
    echo '<resources>'
    awk 'NR == FNR { have[$1 " " $2] = 1; next }
         ($1 " " $2) in have { printf "    <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, $2, $3 }' \
        "$out/existing.txt" "$out/pinned.txt"
    echo '</resources>'
} > "$out/res/values/public.xml"

aapt package -f -M "$manifest" -S "$out/res" -A "$base/src/main/assets" -I "$framework" \
    -F "$target/resources.ap_"
