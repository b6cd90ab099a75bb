#!/usr/bin/env bash
# Run by the pom (generate-sources), after maven-dependency-plugin copied the AARs to target/aar/{main,test}.
# 1. Each AAR is unpacked beside itself; its classes go to target/classes (test-only AARs: target/test-classes).
# 2. Library res is copied to target/lib-res and rewritten for Debian's aapt v1 and framework-res (API 29).
# 3. aapt makes the R classes (target/generated-sources/r) and the resources apk (target/orderum.ap_).
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=$PWD/target R=$PWD/target/lib-res G=$PWD/target/generated-sources/r

if [ ! -f $T/aar.stamp ] || [ pom.xml -nt $T/aar.stamp ] || [ build-res.sh -nt $T/aar.stamp ]; then
  for k in main:classes test:test-classes; do
    mkdir -p $T/${k#*:}
    for a in $T/aar/${k%:*}/*.aar; do
      d=${a%.aar} && rm -rf $d && mkdir -p $d/classes && (cd $d && jar xf $a)
      for j in $d/classes.jar $d/libs/*.jar; do (cd $d/classes && jar xf $j); done
      rm -rf $d/classes/META-INF/MANIFEST.MF && cp -r $d/classes/. $T/${k#*:}/
    done
  done

  rm -rf $R && mkdir -p $R
  for d in $T/aar/main/*/res; do
    n=$(basename "$(dirname "$d")") && mkdir -p $R/$n
    for f in "$d"/*; do
      case $f in *-v3[1-9]|*-v[4-9][0-9]) continue;; esac   # API 31+ framework resources
      cp -r "$f" $R/$n/
    done
  done
  find $R -name '*.xml' | perl -e '
chomp(my @f = <STDIN>); my %m;
sub slurp { open my $h, "<", $_[0] or die; local $/; <$h> }
for (@f) { my $s = slurp($_); $m{$1} = $2 while $s =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
for my $p (@f) {
  my $s = slurp($p); my $o = $s;
  $s =~ s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
  1 while $s =~ s/\@macro\/([\w.]+)/$m{$1}/g;
  $s =~ s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  $s =~ s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item name="$1" type="dimen">$2<\/item>/g;
  $s =~ s{(<attr [^>]*>)}{my $a = $1; $a =~ s/\s*format="[^"]*"// if $a =~ /name="android:/; $a}ge;
  $s =~ s/\s*<attr name="android:lStar"\s*\/>//g;
  $s =~ s/\s+android:lStar="[^"]*"//g;
  $s =~ s/"\@id\//"\@+id\//g if $p =~ m{/layout[^/]*/[^/]+$};
  if ($s ne $o) { open my $h, ">", $p or die; print $h $s }
}'
  touch $T/aar.stamp
fi

# -S order: the app's res, Material's, then the other libraries (the first -S wins)
S=(-S src/main/res -S $R/material) P=()
for d in $R/*; do
  n=$(basename $d) && [ -n "$(ls -A $d)" ] || continue
  [ $n = material ] || S+=(-S $d)
  p=$(grep -o 'package="[^"]*"' $T/aar/main/$n/AndroidManifest.xml | cut -d'"' -f2)
  grep -rqa "${p//.//}/R\\$" $T/aar/main/$n/classes && P+=($p)   # only packages whose classes read their R
done
A=() && [ -d src/main/assets ] && A=(-A src/main/assets)
rm -rf $G && mkdir -p $G
aapt package -f -m --non-constant-id --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $G -F $T/orderum.ap_ \
  --extra-packages "$(IFS=:; echo "${P[*]}")"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar, which API 29 lacks: give it lStar's index
for f in $(grep -rl ColorStateListItem_lStar $G); do
  sed -i 's/^\(\s*public static int ColorStateListItem_\)lStar\(\s*=.*\)$/&\n\1android_lStar\2/' "$f"
done
