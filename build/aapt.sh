#!/usr/bin/env bash
# Packages src/main/res into $1/resources.ap_ with every resource at the id that
# com.welteren.gcd10000.R gives it (shared/DESIGN.md, "Resources keep the given ids").
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
fw=/usr/share/android-framework-res/framework-res.apk
rjava=src/main/java/com/welteren/gcd10000/R.java
rm -rf "$out/aapt"; mkdir -p "$out/aapt/res/values"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$fw" \
  -J "$out/aapt" --output-text-symbols "$out/aapt" >/dev/null
awk '
  FNR == NR {
    if (match($0, /static final class [a-z_]+/)) { t = substr($0, RSTART + 19, RLENGTH - 19) }
    else if (match($0, /int [A-Za-z0-9_]+=0x[0-9a-fA-F]+/)) {
      split(substr($0, RSTART + 4, RLENGTH - 4), kv, "="); id[t "/" kv[1]] = kv[2]
    }
    next
  }
  $1 == "int" && ($2 "/" $3) in id {
    if ($2 == "id") items = items "  <item type=\"id\" name=\"" $3 "\"/>\n"
    pub = pub "  <public type=\"" $2 "\" name=\"" $3 "\" id=\"" id[$2 "/" $3] "\"/>\n"
  }
  END { printf "<resources>\n%s%s</resources>\n", items, pub }
' "$rjava" "$out/aapt/R.txt" > "$out/aapt/res/values/public.xml"
aapt package -f -M src/main/AndroidManifest.xml -S "$out/aapt/res" -S src/main/res --auto-add-overlay \
  -I "$fw" -F "$out/resources.ap_"
