# AARs and jars into classes/; R and res.apk by aapt.
set -e
rm -rf aar gen && mkdir -p aar gen classes
for f in lib/*.aar; do
  d=aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
done
for f in lib/*.jar; do unzip -qo "$f" -d classes; done
rm -rf aar/*/res/*-v3[0-9]*
sed -i -e 's/<id /<item type="id" /' -e '/android:lStar/d' aar/*/res/values*/*.xml
pk=$(for d in aar/*; do [ ! -s "$d/R.txt" ] || sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"; done | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  $(for d in aar/*/res; do echo "-S $d"; done) -I /usr/share/android-framework-res/framework-res.apk \
  -J gen -F res.apk --extra-packages "$pk"
javac -nowarn -d classes $(find gen -name '*.java')
