#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin): puts the AARs' classes on the class paths (test-only AARs in
# test-classes), links the resources with Debian's aapt into target/resources.ap_ and compiles the libraries'
# R classes. The app's own R stays the checked-in src/main/java/com/fennotro/app/R.java.
set -euo pipefail
t=target
rm -rf $t/aarx $t/gen && mkdir -p $t/aarx $t/gen $t/classes $t/test-classes
res=() pkgs=()
for a in $t/aar/test/*.aar; do
  n=$(basename "$a" .aar) d=$t/aarx/$n out=$t/test-classes
  unzip -qo "$a" -d "$d"
  if [ -f $t/aar/main/$n.aar ]; then
    out=$t/classes
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
  fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/gen -F $t/resources.ap_
rm $t/gen/com/fennotro/app/R.java
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
