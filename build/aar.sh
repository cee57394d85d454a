#!/bin/sh
# Maven puts no AAR's classes on a class path, and an AAR's R class is made by the app's build:
# puts each AAR's classes.jar into target/classes, and writes each AAR's R class from its R.txt,
# numbering every library id once across all of them, as a merged app build does.
set -e
target=$1
mkdir -p "$target/classes"
cd "$target/aar"
for aar in *.aar; do
  mkdir -p "$aar.d"
  (cd "$aar.d" && jar xf "../$aar" classes.jar R.txt AndroidManifest.xml)
  if [ -f "$aar.d/classes.jar" ]; then (cd "$target/classes" && jar xf "../aar/$aar.d/classes.jar"); fi
done
rm -rf "$target/classes/META-INF"
for d in *.aar.d; do
  [ -s "$d/R.txt" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  echo "$package"
  cat "$d/R.txt"
  echo "END"
done | awk -v out="$target/generated-sources/aar-r" '
  function flush() {
    if (package == "") return
    dir = package; gsub(/\./, "/", dir); dir = out "/" dir
    system("mkdir -p " dir)
    file = dir "/R.java"
    print "package " package ";\n\npublic final class R {" > file
    for (t in types) {
      print "    public static final class " t " {" > file
      printf "%s", body[t] > file
      print "    }" > file
    }
    print "}" > file
    close(file)
    delete types; delete body; package = ""
  }
  $0 == "END" { flush(); next }
  NF == 1 { package = $1; next }
  $1 == "int[]" { types[$2] = 1; line = $0; sub(/^int\[\] [a-z]+ [^ ]+ /, "", line)
    body[$2] = body[$2] "        public static int[] " $3 " = " line ";\n"; next }
  $2 == "styleable" { types[$2] = 1; body[$2] = body[$2] "        public static int " $3 " = " $4 ";\n"; next }
  {
    key = $2 "/" $3
    if (!(key in ids)) ids[key] = sprintf("0x7f7e%04x", count++)
    types[$2] = 1
    body[$2] = body[$2] "        public static int " $3 " = " ids[key] ";\n"
  }'
