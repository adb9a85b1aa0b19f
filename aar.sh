#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after it copied the AARs to target/aars.
# Their classes go to target/classes; their res/ is linked with the app's by aapt into
# R.java (target/generated-sources/r) and target/resources.ap_ (read by Robolectric).
set -euo pipefail
command -v aapt >/dev/null || { echo "aar.sh: needs: apt-get install aapt android-framework-res" >&2; exit 1; }
T=target A=target/aars G=target/generated-sources/r M=src/main/AndroidManifest.xml
mkdir -p $T/classes
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
done
# aapt2-only syntax that the old aapt rejects
sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' $A/*/res/values*/*.xml
sed -i 's/"@id\//"@+id\//g' $A/*/res/layout*/*.xml
res=(); for r in $A/*/res; do [ -d "$r" ] && res+=(-S "$r"); done
rm -rf $G; mkdir -p $G
aapt package -f -m --auto-add-overlay -M $M -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -J $G -F $T/resources.ap_
# One set of ids: each library's R.<type> (and the app's own library, androidlib) extends the app's R.<type>.
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$@"; }
APP=$(pkg $M) R=$G/$(pkg $M | tr . /)/R.java
types=$(sed -n 's/^    public static final class \([a-z]*\) {/\1/p' $R)
sed -i 's/^    public static final class/    public static class/' $R
for p in com.gallato.androidlib $(pkg $A/*/AndroidManifest.xml | sort -u); do
  mkdir -p $G/${p//.//}
  { echo "package $p; public final class R {"
    for t in $types; do echo "  public static final class $t extends $APP.R.$t {}"; done; echo "}"; } > $G/${p//.//}/R.java
done
