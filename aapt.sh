# Called by pom.xml in generate-sources: puts each AAR's classes on the class path (test AARs on the
# test class path) and has aapt make R and the binary resources from the app's, Capacitor's and the
# AARs' res.
set -e
mkdir -p target && cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res="-S ../src/main/res -S $cap/res"
pkgs=com.getcapacitor.android
for aar in aar/*/*.aar; do
  out=classes; case $aar in aar/test/*) out=test-classes;; esac
  d=aars/$(basename $aar .aar)
  rm -rf $d; mkdir -p $d $out; unzip -qo $aar -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do [ ! -f $jar ] || unzip -qo $jar -d $out; done
  [ $out = classes ] || continue
  if [ -d $d/res ]; then
    sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' $d/res/values/*.xml 2>/dev/null || true
    res="$res -S $d/res"
  fi
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
done
rm -rf assets; mkdir -p generated-sources/r assets
cp -r ../src/main/assets/. $cap/assets/. assets/
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res -A assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs \
  -J generated-sources/r -F resources.ap_
