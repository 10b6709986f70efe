#!/bin/sh
# The Android build steps that Maven lacks, run in generate-sources after the AARs are copied to
# target/aar: their classes go into target/classes, each library package gets an R class with
# unique ids made from its R.txt, and Debian's aapt makes the app's R and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
gen=target/r
rm -rf $gen
mkdir -p $gen target/classes
n=0
for aar in target/aar/*.aar; do
  d=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml -d "$d"
  unzip -qo "$d/classes.jar" -d target/classes
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  ids=$(awk '$1 == "int" && $2 != "styleable" { print $2, $3 }' "$d/R.txt" | sort)
  [ -n "$ids" ] || continue
  mkdir -p $gen/$(echo "$pkg" | tr . /)
  echo "$ids" | awk -v pkg="$pkg" -v n=$n '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    $1 != type { if (type) print "  }"; type = $1; print "  public static final class " type " {" }
    { printf "    public static final int %s = 0x%x;\n", $2, 2139095040 + (++n) }
    END { print "  }\n}" }' > $gen/$(echo "$pkg" | tr . /)/R.java
  n=$((n + $(echo "$ids" | wc -l)))
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen -F target/resources.ap_
javac -nowarn -d target/classes $(find $gen -name R.java)
